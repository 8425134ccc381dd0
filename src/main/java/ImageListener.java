public interface ImageListener {
    public void onEvent(MenuCommand e);
}
