import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;

public final class FileManager
{
    private static final String FOLDER_NAMES[] = { "Photos", "Videos", "Graphics", "Tones", "Music", "Recordings", "Memorycard" };
    private static final String FOLDER_PROPERTIES[] = { "fileconn.dir.photos", "fileconn.dir.videos", "fileconn.dir.graphics", "fileconn.dir.tones", "fileconn.dir.music", "fileconn.dir.recordings", "fileconn.dir.memorycard" };
    private static ListScreen listScreen;
    private static FileEntry currentFolder;
    private static FileConnection folderConnection;
    public static String fileRoot = "file:///";

    /**
     * Handle commands related to file transfer operations
     *
     * @param command command for current menu item
     */
    public static void handleCommand(MenuCommand command)
    {
        try
        {
            // get the selected entry
            FileEntry entry;

            if ((entry = (FileEntry) listScreen.getSelectedItem()) == null)
            {
                // nothing selected
                return;
            }

            // Folders, "..", and a null url (the root listing) are entered, not read as files.
            if (isFolderPath(entry.url))
            {
                // transition to the folder
                entry.open();
                refreshCommands();

                return;
            }

            // get the menu mode for the current screen
            int mode = ((Integer) listScreen.owner).intValue();

            // Avatar selection hands the entry over before any bytes are read.
            if (mode == 4) // user avatar selection
            {
                MainCanvas.instance.processCommand(command, entry);
            }
            else
            {
                // get the bytes for this entry
                byte bytes[] = FileManager.readFile(entry.url);

                // create file data, automatically set file name to path
                FileData data = new FileData(bytes, entry.name);

                switch (command.type)
                {
                    case 90:
                        // preview the file
                        MainCanvas.showMessage(data.describe(listScreen), null, false);
                        break;

                    case 127: // show file options
                        ListScreen.showFileDialog(listScreen, data);
                        break;

                    case 134: // delete file
                        // show dialog asking to confirm delete file
                        MainCanvas.showDialog(listScreen, MainCanvas.formatString(634, entry.name),
                            new MenuCommand(343, Command.OK, 3, (short) 135)
                        );
                        break;

                    case 135: // confirm delete file (typically from dialog)
                    {
                        // Deletion happens only here. Type 134 just shows the dialog whose command
                        // comes back as type 135.
                        FileConnection conn = FileManager.openConnection(entry.url, Connector.READ_WRITE);
                        try {
                            conn.delete();
                        } finally {
                            closeQuietly(conn);
                        }

                        // refresh parent directory
                        currentFolder.open();
                        break;
                    }

                    // The 0L argument is passed through unchanged to DeviceInfo.
                    case 179: // process the file based on it's type
                    {
                        DeviceInfo.processFile(data, 0L);
                        break;
                    }
                    default:
                        // do nothing
                }
            }
        }
        catch (OutOfMemoryError oome)
        {
            MainCanvas.showMessageById(1112, command.parent, false);
        }
        catch (SecurityException se)
        {
            // Permission failures report to the grandparent screen, while other failures report to
            // the direct parent.
            MainCanvas.showMessageById(1114, command.parent.parent, false);
        }
        catch (Throwable t)
        {
            MainCanvas.showMessageById(1111, command.parent, false);
        }
    }

    /**
     * Saves the file specified in the spec
     *
     * @param command command for current menu item
     * @param confirmOverwrite ask for confirmation before overwriting a file that already exists
     */
    public static void saveFile(MenuCommand command, boolean confirmOverwrite)
    {
        FileConnection conn = null;
        DataOutputStream stream = null;

        try
        {
            FileData file = (FileData) command.data;

            // only the name of the file is used, it is always created in the selected folder
            String fileName = fileNameOnly(file.fileName);

            if (MXit.isEmpty(fileName))
            {
                // file name is required
                MainCanvas.showMessageById(1136, command.parent, false);
                return;
            }

            String url;

            if (folderConnection != null)
            {
                // use file connection that was selected
                url = folderConnection.getURL(); // gets the file:// url for the connection
            }
            else
            {
                // use file:// root
                url = fileRoot;
            }

            // create the file
            conn = openConnection(url + fileName, Connector.READ_WRITE);

            if (conn.exists())
            {
                if (!confirmOverwrite)
                {
                    // Truncating first keeps bytes of a longer old file from surviving past the
                    // end of the new content. When confirmOverwrite is false an existing file is replaced
                    // without asking.
                    conn.truncate(0); // clear contents
                }
                else
                {
                    // The finally block closes this connection again; closeQuietly swallows any
                    // error from that second close.
                    conn.close(); // close current connection

                    // confirm overwrite
                    MenuCommand dialogMenu = new MenuCommand(343, Command.OK, 3, (short) 119);
                    dialogMenu.data = command.data;

                    MainCanvas.showDialog(MainCanvas.topScreen(), MXit.getString(1015) + fileName, dialogMenu);
                    return;
                }
            }
            else
            {
                conn.create();
            }

            // get output stream
            stream = conn.openDataOutputStream();

            stream.write(file.data);

            // refresh the current folder
            FileEntry.current.open();

            // return to file browser
            showBrowser(command, 3);
        }
        catch (SecurityException e)
        {
            MainCanvas.showMessageById(1114, command.parent, false);
        }
        catch (Exception e)
        {
            MainCanvas.showMessageById(1113, command.parent, false);
        }
        finally
        {
            try
            {
                // The stream is closed before the connection so the written bytes are flushed
                // while the connection is still open.
                if (stream != null)
                {
                    stream.close();
                }
                FileManager.closeQuietly(conn);
            }
            catch (Exception e2)
            {
            }
        }
    }

    /**
     * @return The name of the file without any folder parts, or an empty string if the name refers to a folder
     */
    private static String fileNameOnly(String name)
    {
        if (name == null)
        {
            return null;
        }

        // Both separators are handled, so "a/b\c.txt" gives "c.txt". A trailing separator, as in
        // "dir/", gives an empty name.
        int slashIndex = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        name = name.substring(slashIndex + 1);

        // Returning "" makes saveFile reject these names through its empty-name check, so a save
        // cannot target the current or parent folder.
        if (name.equals(".") || name.equals(".."))
        {
            return "";
        }

        return name;
    }

    /**
     * Construct the filesystem browser<br>
     * <p>
     * This functions differently depending on the screen mode that you specify.<br>
     * File browsing is for viewing files and transferring them between the phone and the server.<br>
     * File saving is for saving received files<br>
     * User Avatar selection is for selecting files to be used as a user avatar<br>
     * </p>
     *
     * @param command command for current menu item
     * @param mode screen mode
     */
    public static void showBrowser(MenuCommand command, int mode)
    {
        int errorCode;

        try
        {
            // Avatar modes, and an active current user, keep the browser above the calling screen.
            // Otherwise it returns to the user's parent screen.
            UiScreen parentScreen = (mode == 4 || mode == 5 || mode == 6 || MainCanvas.currentUser.isActive()) ?
                (command.parent == null ? MainCanvas.topScreen() : command.parent) : MainCanvas.currentUser.getConversation();

            // The list screen is built once and reused. The catch blocks reset it to null so the
            // next call rebuilds it.
            if (listScreen == null)
            {
                listScreen = new ListScreen(null, "/", 0, 48);

                if (FileManager.currentFolder == null)
                {
                    // create the initial root folder
                    FileManager.currentFolder = new FileEntry(
                        MXit.getString(67),
                        null, null, listScreen,
                        getRootFolders() == null ? 2 : 1
                    );

                    // initial browse path?
                    if (MXit.initialBrowsePath != null)
                    {
                        Vector paths = new Vector();

                        // resolve the path of the initial file browser, by nesting each path
                        String path = FileManager.currentFolder.resolvePath(MXit.initialBrowsePath);

                        // Each resolved path is inserted at the front, so the list runs from
                        // outermost to innermost before the full path is appended.
                        while (path != null)
                        {
                            paths.insertElementAt(path, 0);

                            path = FileManager.currentFolder.resolvePath(path);
                        }

                        paths.addElement(MXit.initialBrowsePath); // include last element, the file or folder

                        FileEntry folderEntry = FileManager.currentFolder;
                        FileEntry entry = null;

                        for (int i = 0; i < paths.size(); i++)
                        {
                            path = (String) paths.elementAt(i);
                            String name = path;

                            if (name.endsWith("/"))
                            {
                                // remove file slash ending
                                name = name.substring(0, name.length()-1);
                            }

                            int slashIndex;

                            // For example "a/b/" is first trimmed to "a/b" and then gives "b".
                            if ((slashIndex = name.lastIndexOf('/')) != -1)
                            {
                                // just the name of the file or folder
                                name = name.substring(slashIndex+1, name.length());
                            }

                            // Each entry becomes the parent of the next, chaining the path from
                            // the root entry down to the final file or folder.
                            entry = new FileEntry(toDisplayName(name), path, folderEntry, listScreen, 0);

                            folderEntry = entry;
                        }

                        if (entry != null)
                        {
                            // auto open this file browser path
                            FileManager.currentFolder = entry;
                        }
                    }
                }
                FileManager.currentFolder.open();
            }
            else if (folderConnection != null)
            {
                // refresh the list
                folderConnection.list();
            }

            // clear menu
            listScreen.clearCommands();

            // store the menu mode for this current screen
            listScreen.owner = new Integer(mode);

            switch (mode)
            {
                // No break: file saving falls through and also gets the back command and a
                // refreshCommands call.
                case 1: // file saving
                    listScreen.setParent(parentScreen);

                    // store the owner of the parent screen in the save command
                    MenuCommand.saveFileCommand.data = command.parent.owner;

                case 2: // file browsing
                    listScreen.setParent(parentScreen);

                    listScreen.addCommand(MenuCommand.backCommand);

                    refreshCommands();
                    break;

                case 3: // file selecting
                    listScreen.setParent(parentScreen);

                    listScreen.addCommand(MenuCommand.selectCommand);
                    break;

                case 4: // user avatar selecting
                    listScreen.setParent(command.parent);

                    listScreen.addCommand(MenuCommand.copyCommand);
                    listScreen.addCommand(MenuCommand.backCommand);

                    refreshCommands();
                    break;

                case 5: // user avatar manager
                case 6: // file browsing for user avatar
                    listScreen.setParent(parentScreen);

                    listScreen.addCommand(MenuCommand.backCommand);

                    refreshCommands();
                    break;
            }

            // push window
            MainCanvas.instance.showScreen(listScreen);
            return;
        }
        catch (SecurityException se)
        {
            listScreen = null; // clear instance

            errorCode = 1114;
        }
        catch (Exception e)
        {
            listScreen = null; // clear instance

            // Failures while preparing a save use the same message as a failed save in saveFile.
            errorCode = mode == 1 ? 1113 : 1111;
        }

        MainCanvas.showMessageById(errorCode, command.parent, false);
    }

    /**
     * Refresh the filesystem browser
     */
    public static void refreshCommands()
    {
        ListScreen list = listScreen;
        if (list == null)
        {
            return; // no browser: showBrowser failed and cleared it
        }

        // remove commands of type 50
        for (int i = 0; list.commands != null && i < list.commands.size(); i++)
        {
            if (50 == ((MenuCommand)list.commands.elementAt(i)).type)
            {
                list.commands.removeElementAt(i--);
            }
        }
        // Mode-dependent commands are removed first so repeated refreshes do not add duplicates.
        listScreen.removeCommand(MenuCommand.sendFileCommand);
        listScreen.removeCommand(MenuCommand.fileDetailsCommand);
        listScreen.removeCommand(MenuCommand.deleteFileCommand);
        listScreen.removeCommand(MenuCommand.saveFileCommand);
        listScreen.removeCommand(MenuCommand.useAsAvatarCommand);

        if (listScreen == null || listScreen.owner == null)
        {
            return;
        }

        // get the selected entry
        FileEntry entry = (FileEntry) listScreen.getSelectedItem();

        // get the menu mode for the current screen
        int mode = ((Integer) listScreen.owner).intValue();

        if (mode == 1) // file saving
        {
            FileEntry parent;

            // Save is offered only when the selected entry's parent (with nothing selected, the
            // folder shown) is not a root entry, that is, not mode 1 or 2.
            if ((parent = entry != null ? entry.parent : FileEntry.current) == null || (parent.mode != 2 && parent.mode != 1))
            {
               // not in the root folder (select files and folders)
               listScreen.addCommand(MenuCommand.saveFileCommand);
            }

            // push the screen to keep it in focus
            MainCanvas.instance.refreshCommands(listScreen);

            return;
        }

        // is an entry selected yet?
        if (entry != null)
        {
            // Copy is removed and re-added per selection, so it appears only for folders and root
            // entries.
            listScreen.removeCommand(MenuCommand.copyCommand);

            if (mode == 2 || mode == 6) // file browsing
            {
                if (isFolderPath(entry.url) || entry.mode == 2 || entry.mode == 1)
                {
                    // copy file/folder to server
                    listScreen.addCommand(MenuCommand.copyCommand);
                }
                else
                {
                    if (MainCanvas.currentUser.supportsFeatureT())
                    {
                        listScreen.addCommand(MenuCommand.sendFileCommand);
                    }

                    listScreen.addCommand(MenuCommand.deleteFileCommand);

                    if (entry.icon == 21)
                    {
                        listScreen.addCommand(MenuCommand.fileDetailsCommand);
                    }
                    else if (entry.icon == 23)
                    {
                        listScreen.addCommand(MenuCommand.fileDetailsCommand);
                    }
                }
            }

            if (mode == 5 || mode == 6) // user avatar manager & file browsing for user avatar
            {
                if (isFolderPath(entry.url) || entry.mode == 2 || entry.mode == 1)
                {
                    // copy file/folder to server
                    listScreen.addCommand(MenuCommand.copyCommand);
                }
                else if (MXit.allowFilter && entry.icon == 21)
                {
                    listScreen.addCommand(MenuCommand.useAsAvatarCommand);
                }
            }

            // push the screen to keep it in focus
            MainCanvas.instance.refreshCommands(listScreen);
        }
    }

    /**
     * @return A list of paths that are accessible through the filesystem
     */
    public static String[][] getRootFolders()
    {
        // Keys are display names, so two properties that yield the same name keep only the last
        // path.
        Hashtable paths = new Hashtable();

        for (int p = 0; p < FOLDER_PROPERTIES.length; p++)
        {
            String folderPath = MXit.getProperty(FOLDER_PROPERTIES[p], null);

            if (folderPath != null && !"".equals(folderPath.trim()))
            {
                // find the name to represent this folder
                String name = FOLDER_NAMES[p];

                if (MXit.friendlyFolderNames)
                {
                    name = lastPathSegment(MXit.getProperty(FOLDER_PROPERTIES[p] + ".name", name));
                }
                paths.put(name, folderPath);
            }
        }

        // The alternate spelling is tried only when no standard property gave a non-blank value.
        if (paths.isEmpty())
        {  // also try the 'filconn.dir' spelling of the property names
            for (int p = 0; p < FOLDER_PROPERTIES.length; p++)
            {
                String folderPath = MXit.getProperty(MXit.replace(FOLDER_PROPERTIES[p], "fileconn", "filconn"), null);

                if (folderPath != null && !"".equals(folderPath.trim()))
                {
                    // find the name to represent this folder
                    String name = FOLDER_NAMES[p];

                    if (MXit.friendlyFolderNames)
                    {
                        name = lastPathSegment(MXit.getProperty(MXit.replace(FOLDER_PROPERTIES[p], "fileconn", "filconn")+".name", name));
                    }
                    paths.put(name, folderPath);
                }
            }
        }

        if (paths.isEmpty())
        {
            // showBrowser uses null here to choose the root folder mode.
            return null;
        }

        // name and path of each folder
        String entries[][] = new String[paths.size()][2];

        int index = 0;

        Enumeration keys = paths.keys();

        // The row order follows Hashtable enumeration, not FOLDER_NAMES order.
        while (keys.hasMoreElements())
        {
            String name = (String) keys.nextElement();

            String path = (String) paths.get(name);

            entries[index][0] = name;
            entries[index++][1] = path;
        }

        return entries; // paths
    }

    /**
     * @return The last path element in the specified path. For example, with an input of "/some/path/to/some/folder" this will return "folder". This will return the input if the input does not contain any forward slashes.
     */
    private static String lastPathSegment(String path)
    {
       if (path == null) return path;
       
       // Only one trailing slash is removed.
       if (path.endsWith("/"))
       {   // remove file slash ending
           path = path.substring(0, path.length()-1);
       }

       int slashIndex;

       if ((slashIndex = path.lastIndexOf('/')) >= 0)
       {   // just the name of the file or folder
           path = path.substring(slashIndex+1, path.length());
       }

       return path;
    }


    /**
     * Read file bytes from the filesystem
     *
     * @param fileName file name and path to open
     * @throws IOException if the file cannot be read
     */
    public static byte[] readFile(String fileName) throws IOException
    {
        FileConnection conn = null;
        DataInputStream stream = null;

        try
        {
            conn = FileManager.openConnection(fileName, Connector.READ);

            // open the input stream
            stream = conn.openDataInputStream();
            // The buffer is sized from the reported file size and the whole file is held in
            // memory. readFully throws if fewer bytes arrive than reported.
            byte[] bytes = new byte[(int)conn.fileSize()];

            stream.readFully(bytes);
            return bytes;
        }
        finally
        {
            try
            {
                if (stream != null)
                {
                    stream.close();
                }
                FileManager.closeQuietly(conn);
            }
            catch (Throwable e)
            {
            }
        }
    }

    /**
     * @return True if the given path is null, a folder or "..", false otherwise
     */
    public static boolean isFolderPath(String path)
    {
        // Null stands for the filesystem root listing.
        return ((path == null) || path.endsWith("/") || path.equals(".."));
    }

    /**
     * @return A 'display version' of the path of the specified file or folder, based on implementation-specific rules
     */
    private static String toDisplayName(String pathOriginal)
    {
        String name = pathOriginal;

        if (isFolderPath(name))
        {
            // remove file slash ending, as well as the '/' before that
            if ((name.length() > 1) && name.endsWith("/"))
            {
                int shift = 0;

                if (name.startsWith("/"))
                {
                    shift++;  //remove the '/' at the beginning
                }
                name = name.substring(shift, name.length()-1);
            }
        }

        // strip the "predef" prefix and capitalise the rest of the name
        if (MXit.friendlyFolderNames && name.startsWith("predef"))
        {
            StringBuffer buffer = new StringBuffer(name.substring("predef".length(), name.length()));
            if (buffer.length() > 0)
            {
                buffer.setCharAt(0, Character.toUpperCase(buffer.charAt(0)));
            }

            name = buffer.toString();
        }

        return name;
    }

    /**
     * Closes the file connection. This should always be called after any access to the file system has been completed.
     */
    public static void close()
    {
        closeQuietly(folderConnection);
        // Resetting to null makes the next listFolder open a new connection instead of reusing
        // this directory.
        folderConnection = null;
    }

    /**
     * Opens a file connection with the specified URL in the specified file access mode.
     *
     * This method is a wrapper around <code>Connector#open(String, int, boolean)</code>. It first tries to open the passed url as it is, and if that does not work, it prepends the URL with the filesystem root.
     *
     * @param url a URL (absolute with the filesystem root prefix, OR relative from the filesystem root)
     * @param mode the file access mode
     *
     * @return a file connection
     */
    private static FileConnection openConnection(String url, int mode) throws IOException
    {
        // first, try to open the original url
        try
        {
            return (FileConnection) Connector.open(url, mode, false);
        }
        catch (Throwable t)
        {
            //prepend with "file:///" and try again
            return (FileConnection) Connector.open(fileRoot+url, mode, false);
        }
    }

    /**
     * Returns the parent of the specified path.
     *
     * @return A string representing the path of the parent, or <code>null</code> if this path has no parent.
     */
    public static String parentPath(String path)
    {
        if (path != null)
        {
            int start =  0;
            if (path.startsWith(fileRoot))//remove filesystem root so that null will be returned if we are already at the root.
            {
                start = fileRoot.length();
            }
            
            if (path.endsWith("/"))
            {   // remove file slash ending
                path = path.substring(0, path.length()-1);
            }

            int slashIndex;

            if ((slashIndex = path.lastIndexOf('/')) >= start)
            {   // just the name of the folder
                return path.substring(0, slashIndex+1);
            }
        }

        // root - no parent
        return null;
    }

    /**
     * Returns the contents for the specified folder of this file connection and sets the current directory of the current <code>FileConnection</code>. A <code>null</code> pathname indicates the root file system (i.e. file://), and ".." is used to indicate the parent directory of the current directory of this <code>FileConnection</code>.
     *
     * @param folder The folder to list. If this value is null, a list of root elements of the filesystem are returned (e.g. "file:///", "file:///sdcard/" etc.). ".." represents the parent of the current directory.
     * @return a list of display names and paths of the files in the folder.
     *
     * @throws IOException if the specified folder does not exist.
     */
    public static String[][] listFolder(String folder) throws IOException
    {
        Vector names = new Vector();

        Enumeration elements;

        if (folder != null && folder.equals(".."))
        {
            String currentPath = null;

            if (folderConnection != null)
            {
                // get current path
                currentPath = folderConnection.getURL();

                // A URL without a trailing slash is a file, so its parent lookup starts from null
                // and ends at the filesystem roots.
                if (!currentPath.endsWith("/"))
                {
                    // not in a folder location: set dir to "/"
                    currentPath = null;
                }
                else
                {
                   int start =  0;
                   // strip the filesystem root
                   if (currentPath.startsWith(fileRoot))
                   {
                       start = fileRoot.length();
                   }
                   currentPath = currentPath.substring(start, currentPath.length());
                }
            }
            folder = parentPath(currentPath); // want to know the parent here
            // After this the connection is always null, so a non-null parent is opened afresh
            // below rather than through setFileConnection.
            FileManager.close(); // close/reset path so that it is set to null, in case parent folder does not exist.
        }

        // browse the root of this filesystem
        if (folder == null)
        {
            // With an open connection, a null folder lists the current directory instead of the
            // roots, and ".." is offered.
            if (folderConnection == null)
            {
                elements = FileSystemRegistry.listRoots();
            }
            else
            {
                // can go further back
                names.addElement("..");

                elements = folderConnection.list();
            }
        }
        else
        {
            // there is a way back
            names.addElement("..");

            if (folderConnection == null)
            {
                String folderUrl = folder;

                if (!folderUrl.startsWith(fileRoot))
                {
                    // set the root directory
                    folderUrl = fileRoot + folder;
                }

                // open the directory, as well as set the current path of the current FileConnection (so that it comes first in path resolution).
                folderConnection = (FileConnection) Connector.open(folderUrl, Connector.READ, false);
            }
            else
            {
                // JSR-75 resolves this name relative to the connection's current directory.
                folderConnection.setFileConnection(folder);
            }

            elements = folderConnection.list();
        }

        while (elements.hasMoreElements())
        {
            names.addElement(elements.nextElement());
        }

        String entries[][] = new String[names.size()][2];

        int index = 0;

        Enumeration enumeration = names.elements();

        while (enumeration.hasMoreElements())
        {
            String path = (String) enumeration.nextElement();

            String name = toDisplayName(path);

            entries[index][0] = name;
            entries[index++][1] = path;
        }
        return entries;
    }

    /**
     * Closes the given file connection, ignoring any errors.
     */
    private static void closeQuietly(FileConnection connection)
    {
        try
        {
            if (connection != null)
            {
                connection.close();
            }
        }
        catch (Exception e)
        {
        }
    }
}
