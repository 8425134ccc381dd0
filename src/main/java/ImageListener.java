/**
 * Single callback receiving a MenuCommand; CachedImage implements it and decodes the file data
 * carried by type 84 commands.
 */
public interface ImageListener {
    public void onEvent(MenuCommand command);
}
