/*
 * Holds one parsed rule action: the name read from the action's "action" string and its optional
 * parameter block.
 */
package kb;

class KbItem {
    private String name;
    private ActionParameters parameters;

    String getName() {
        return name;
    }

    ActionParameters getParameters() {
        return parameters;
    }

    void setName(String name) {
        this.name = name;
    }

    void setParameters(ActionParameters parameters) {
        this.parameters = parameters;
    }
}
