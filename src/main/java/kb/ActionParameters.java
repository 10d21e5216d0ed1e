/*
 * Holds an action's parameters as the raw strings read from JSON and converts width and height to
 * int when they are read.
 */
package kb;

class ActionParameters {
    private String height;
    private String limited;
    private String width;
    private String settings;

    String getSettings() {
        return settings;
    }

    /**
     * Null or non-numeric text, for example "720p", falls back to 1080, while "720" gives 720.
     */
    int getHeight() {
        try {
            return Integer.parseInt( height );
        } catch(Exception ignore) {
            return 1080;
        }
    }

    public String getLimited() {
        return limited;
    }

    /**
     * Follows the same rule as getHeight, with a fallback of 1920.
     */
    int getWidth() {
        try {
            return Integer.parseInt( width );
        } catch( Exception ignore ) {
            return 1920;
        }
    }

    void setSettings(String settings) {
        this.settings = settings;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public void setLimited(String limited) {
        this.limited = limited;
    }

    public void setWidth(String width) {
        this.width = width;
    }
}
