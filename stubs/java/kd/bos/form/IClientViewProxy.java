// Stand-in for the platform's interface kd.bos.form.IClientViewProxy: what goes to the browser.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String actionName, Object param);

    void removeAction(String actionName);

    void invokeControlMethod(String controlKey, String methodName, Object... args);
}
