/*
 * Holds an order result: a code, a message, member info as a string, card info, and a nested QR
 * object with a code_url string and an id. Both classes render themselves through toString, and
 * the outer text embeds the QR's own text.
 */
package com.zallenix.bluetoothmeter.bean;

public class OrderIdInfo {

    private int code;
    private String message;
    private String memberinfo;
    /**
     * The field and its type share the name QR; Java tells them apart by position, so QR in a type
     * position means the inner class and QR in an expression, as in getQR's return, means this
     * field.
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

    public void setQR(QR qr) {
        this.QR = qr;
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


    /**
     * Inner, non-static class, so it is made from an existing order object as order.new QR().
     */
    public class QR {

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


    @Override
    public String toString() {
        // Embeds the QR through its own toString, e.g. a freshly made QR gives
        // QR=QR{code_url='null', id=0}, while an unset QR field prints QR=null.
        return "OrderIdInfo{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", memberinfo='" + memberinfo + '\'' +
                ", QR=" + QR +
                ", cardInfo='" + cardInfo + '\'' +
                '}';
    }
}
