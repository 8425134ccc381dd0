/**
 * The data of a row that heads a group of rows on a list (screen 56). Such a row is not opened.
 */
public final class GroupHeader {
}
