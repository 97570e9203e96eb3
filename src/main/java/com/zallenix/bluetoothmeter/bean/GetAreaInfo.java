/*
 * Community list whose entries each carry a name, which CommunityListAdapter shows per row, and an
 * integer communityID.
 */
package com.zallenix.bluetoothmeter.bean;

import java.util.List;

/**
 * 小区列表。
 */
public class GetAreaInfo {

    private List<Communitys> communitys;

    public List<Communitys> getCommunitys() {
        return communitys;
    }

    public static class Communitys {

        private String name;
        private int communityID;

        public String getName() {
            return name;
        }

        public int getCommunityID() {
            return communityID;
        }
    }
}
