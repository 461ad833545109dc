// Stand-in for the platform's class kd.bos.nocode.restapi.api.model.DecisionOption.
package kd.bos.nocode.restapi.api.model;

public class DecisionOption {
    public String number;
    public String name;
    public boolean sendMessage;
    public String message;

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public boolean isSendMessage() {
        return sendMessage;
    }

    public String getMessage() {
        return message;
    }
}
