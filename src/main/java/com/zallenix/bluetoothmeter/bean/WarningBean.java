/*
 * Holds a result code, a message and a list of Warnings, each a category string paired with an
 * error message. Nothing is validated or derived.
 */
package com.zallenix.bluetoothmeter.bean;

import java.util.List;

public class WarningBean {

    private int code;
    private String message;
    /**
     * Null until setWarnings is called, so callers looping over getWarnings() must check for null
     * first.
     */
    private List<Warnings> warnings;

    public void setCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setWarnings(List<Warnings> warnings) {
        this.warnings = warnings;
    }

    public List<Warnings> getWarnings() {
        return warnings;
    }

    /**
     * Non-static inner class that does not implement Serializable, unlike the nested beans in
     * ReaderCardInfo.
     */
    public class Warnings {

        private String category;
        private String errMsg;

        public void setCategory(String category) {
            this.category = category;
        }

        public String getCategory() {
            return category;
        }

        public void setErrMsg(String errMsg) {
            this.errMsg = errMsg;
        }

        public String getErrMsg() {
            return errMsg;
        }
    }
}
