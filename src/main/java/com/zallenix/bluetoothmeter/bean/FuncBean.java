/*
 * Holds a list of buttons, each with an icon id, a function code and a display name. The list is
 * null until setButtons runs.
 */
package com.zallenix.bluetoothmeter.bean;

import java.util.List;

public class FuncBean {

    private List<Buttons> buttons;

    public void setButtons(List<Buttons> buttons) {
        this.buttons = buttons;
    }

    public List<Buttons> getButtons() {
        return buttons;
    }

    /**
     * A non-static inner class, so each Buttons holds a reference to its enclosing FuncBean.
     * Creating one in code needs an outer instance, as in bean.new Buttons().
     */
    public class Buttons {
        private int icon;
        private int func;
        private String name;

        public void setIcon(int icon) {
            this.icon = icon;
        }

        public int getIcon() {
            return icon;
        }

        public void setFunc(int func) {
            this.func = func;
        }

        public int getFunc() {
            return func;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
