/*
 * Nests area entries, each with a display name, an int value, a checked flag and a list of
 * communities that hold only a name.
 */
package com.zallenix.bluetoothmeter.bean;

import java.util.List;

/**
 * 区域及其下属小区，供区域下拉列表使用。
 */
public class DeviceAreaInfo {

    public static class Arealist {

        private String name;
        private int value;
        /**
         * Per-area selection state, false until set, that callers toggle through setChecked and
         * read through isChecked.
         */
        private boolean checked;
        private List<Communitylist> communitylist;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setValue(int value) {
            this.value = value;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public void setCommunitylist(List<Communitylist> communitylist) {
            this.communitylist = communitylist;
        }

        public static class Communitylist {

            private String name;

            public void setName(String name) {
                this.name = name;
            }
        }
    }
}
