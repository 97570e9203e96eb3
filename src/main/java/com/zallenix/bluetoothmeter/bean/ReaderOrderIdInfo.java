/*
 * Holds a response whose QR part is a nested object with a code_url string and an integer id,
 * while memberinfo and cardInfo are kept as raw strings. Its field names match ReaderCardInfo's,
 * but memberinfo and QR have different types, so the two classes cannot be swapped for each other.
 */
package com.zallenix.bluetoothmeter.bean;

public class ReaderOrderIdInfo {

    private int code;
    private String message;
    private String memberinfo;
    /**
     * The field shares its name with its type; in type position, QR means the inner class declared
     * below.
     */
    private QR QR;
    private String cardInfo;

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

    public void setMemberinfo(String memberinfo) {
        this.memberinfo = memberinfo;
    }

    public String getMemberinfo() {
        return memberinfo;
    }

    public void setQR(QR QR) {
        this.QR = QR;
    }

    public QR getQR() {
        return QR;
    }

    public void setCardInfo(String cardInfo) {
        this.cardInfo = cardInfo;
    }

    public String getCardInfo() {
        return cardInfo;
    }

    @Override
    public String toString() {
        // The printed prefix is OrderIdInfo, not the class name.
        return "OrderIdInfo{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", memberinfo='" + memberinfo + '\'' +
                ", QR=" + QR +
                ", cardInfo='" + cardInfo + '\'' +
                '}';
    }

    /**
     * QR json
     */
    public class QR {
        /**
         * The accessors keep the underscore, as getCode_url and setCode_url.
         */
        private String code_url;
        private int id;

        public void setCode_url(String code_url) {
            this.code_url = code_url;
        }

        public String getCode_url() {
            return code_url;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        @Override
        public String toString() {
            return "QR{" +
                    "code_url='" + code_url + '\'' +
                    ", id=" + id +
                    '}';
        }
    }
}
