import java.io.IOException;

public final class FileEntry extends ItemNode {

   static FileEntry current;      // currently selected folder
   FileEntry parent;              // logical parent folder
   String name, url;

   private ListScreen browserView;   // screen used to host entries
   public int mode;               // listing mode


   public FileEntry(String title, String location, FileEntry parent,
                    ListScreen browserView, int mode) {
      // initiate super class
      super(title, MenuCommand.copyCommand);
      
      this.mode = mode;
      this.parent = parent;
      // The title is kept in name and the supplied location in url; open() lists by url and shows
      // name as the heading.
      this.name = title;
      this.url = location;
      this.browserView = browserView;
      int image = 20; // generic files

      if (url != null) {
         if(url.equals("..")) {
            image = 24; //up folder
         } else if(FileManager.isFolderPath(url)) {
            image = 22; // folder icons
         } else {
            int type;
            if((type = FileData.kindForName(url)) == 3) {
               image = 21;
            } else if(type == 4) {
               image = 23;
            }
         }
      }

      icon = image;      // set icon id
   } // FileEntry(String, String, FileEntry, ListScreen, int)


   public final void open() throws IOException {
      FileManager.close();
      // A ".." entry's parent is the folder that listed it, so opening the grandparent moves up
      // one level. Without both links it falls through and lists its own url.
      if("..".equals(name) && parent != null && parent.parent != null) {
         parent.parent.open();
         return;
      }
      current = this;
      browserView.clearItems();

      String[][] folderList;
      // Mode 2 lists from a null folder, and so does mode 1 when there is no root list; else mode 1
      // lists the roots. Child entries are always built with mode 0, so they list by url.
      if (mode == 2 || mode == 1 && FileManager.getRootFolders() == null) {
         FileManager.close();
         folderList = FileManager.listFolder(null);
      } else if (mode == 1) {
         folderList = FileManager.getRootFolders();
      } else {
         folderList = FileManager.listFolder(url); // list <folder>
      }

      MXit.currentFolder = url;
      MXit.refreshFolder();

      // set the title
      browserView.setTitle(name == null ? MXit.getString(615) : name);

      FileEntry fe = null;
      String entryUrl;
      for (int i = 0; i < folderList.length; i++) {
         entryUrl = folderList[i][1];
         // relative path
         if(!entryUrl.startsWith("file") && url != null
            && !"..".equals(entryUrl)) {
            // use current url with supplied relative path
            entryUrl = url.startsWith("file") ?
               url + entryUrl : FileManager.fileRoot + url + entryUrl;
         }
         fe = new FileEntry(folderList[i][0], entryUrl, this, browserView, 0);
         browserView.addItem(fe);
      }
      
      // display list
      browserView.selectIndex(0);
      MainCanvas.instance.showScreen(browserView);
   } // open()


   public final String resolvePath(String path) {
      if(mode == 1) { // root listing
         // check if leaving resolved roots
         String[][] roots = null;

         // Without a root list, the plain parent path is used.
         if((roots = FileManager.getRootFolders()) == null) {
            return FileManager.parentPath(path);
         }

         if(path.startsWith(FileManager.fileRoot)) {
            path = path.substring(8, path.length());
         }
         for(int i=0, j=roots.length; i < j; i++) {
            if(roots[i][1].startsWith(FileManager.fileRoot)) {
               roots[i][1] = roots[i][1].substring(8, roots[i][1].length());
            }    
            if(roots[i][1].equals(path)) {
               // A path equal to one of the roots has no parent in a root listing, so null is
               // returned.
               return null;
            }
         }
      } 
         
      return FileManager.parentPath(path);
   } // resolvePath(String)
}
