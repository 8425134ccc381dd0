import javax.microedition.lcdui.ChoiceGroup;

/**
 * The choice of the user's country, region and city (screens 147 to 149, answered by onEvent
 * types 175 to 177), with the terms dialog before it (screen 154).
 */
public final class RegionPicker {
    /**
     * Takes the terms box of the terms dialog: checked means the terms are accepted.
     */
    public static void fill(ChoiceGroup choice) {
        if (choice != null && choice.isSelected(0) != MXit.termsAccepted) {
            MXit.termsAccepted = choice.isSelected(0);
            MXit.saveSettings();
        }
    }

    /**
     * Opens the country list over parent, fetching the countries first when they are not there
     * (type 160). located says the device's position may be used; this host has no location
     * API, so the lists are the only way either way.
     */
    public static void open(UiScreen parent, boolean located) {
        MenuCommand command = new MenuCommand((short) 160);
        command.parent = parent;
        MenuCommand.post(command, MainCanvas.instance);
    }
}
