/*
 * Serializable record of one group: its id, name, creator, leader and whether it is a user group.
 * The creator's role is held as the nested enum GroupCreatorType. The constructor and
 * setCreatorIdentity take an integer code and map it through GroupCreatorType.getType.
 * getCreatorIdentityValue turns the role back into that integer. The raw JSON is kept in the
 * public jsonDetail field, which has no accessors and is left out of toString.
 */
package com.alnolor.sdk.entity;

import java.io.Serializable;

public class GroupInfoEntity implements Serializable {

    private String groupId;
    private String groupName;
    private String creatorId;//创建者ID
    /**
     * Starts as NONE, so an instance from the no-argument constructor reports code 0; later
     * assignments go through getType, which never returns null.
     */
    private GroupCreatorType creatorIdentity = GroupCreatorType.NONE;//创建者类型
    private String leaderId;//组长ID
    private boolean isUserGroup;//用户组
    /**
     * Public and set directly by callers; no getter or setter exists and it is not printed by
     * toString.
     */
    public String jsonDetail;//组信息的json数据

    public GroupInfoEntity(){

    }

    /**
     * Takes the creator role as an integer code; leaderId is not a parameter and stays null until
     * setLeaderId is called.
     */
    public GroupInfoEntity(String groupId, String groupName, int creatorIdentity, String creatorId, boolean isUserGroup) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.creatorIdentity = GroupCreatorType.getType(creatorIdentity);
        this.creatorId = creatorId;
        this.isUserGroup = isUserGroup;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public GroupCreatorType getCreatorIdentity() {
        return creatorIdentity;
    }

    /**
     * Returns the role's integer code, or 0 if the field is null; for example, an Installer
     * creator gives 3.
     */
    public int getCreatorIdentityValue(){
        return creatorIdentity==null?0: creatorIdentity.getType();

    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getLeaderId() {
        return leaderId;
    }

    public boolean isUserGroup() {
        return isUserGroup;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    /**
     * Any code outside 1 to 5, such as 7 or -1, is stored as NONE rather than rejected.
     */
    public void setCreatorIdentity(int creatorIdentity) {
        this.creatorIdentity = GroupCreatorType.getType(creatorIdentity);
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setLeaderId(String leaderId) {
        this.leaderId = leaderId;
    }

    public void setUserGroup(boolean userGroup) {
        isUserGroup = userGroup;
    }

    public String toString() {
        return "GroupInfoEntity{" +
                "groupId='" + groupId + '\'' +
                ", groupName='" + groupName + '\'' +
                ", creatorId='" + creatorId + '\'' +
                ", creatorIdentity=" + creatorIdentity +
                ", leaderId='" + leaderId + '\'' +
                ", isUserGroup=" + isUserGroup +
                '}';
    }


    /**
     * Each constant carries an integer code from 0 to 5, which getType and getTypeDesc both switch
     * on.
     */
    public enum  GroupCreatorType{
        NONE(0),
        Customer(1),
        SuperUser(2),
        Installer(3),
        Configuration(4),
        Developer(5),
        ;

        /**
         * Maps a code to its constant, falling back to NONE for anything unmatched.
         * getType(x).getType() equals x only for codes 0 to 5.
         */
        public static GroupCreatorType getType(int type) {
            switch (type) {
                case 1:
                    return Customer;
                case 2:
                    return SuperUser;
                case 3:
                    return Installer;
                case 4:
                    return Configuration;
                case 5:
                    return Developer;
                default:
                    return NONE;
            }
        }

        int type;

        GroupCreatorType(int type) {
            this.type = type;
        }


        public final int getType() {
            return type;
        }
        /**
         * Uses only its argument, not this constant's own code, so for example NONE.getTypeDesc(4)
         * returns "Configuration"; it is package-private.
         */
        final String getTypeDesc(int type) {
            switch (type) {
                case 1:
                    return "Customer";
                case 2:
                    return "SuperUser";
                case 3:
                    return "Installer";
                case 4:
                    return "Configuration";
                case 5:
                    return "Developer";
                default:
                    return "NONE";
            }
        }

        /**
         * Returns the constant's declared name, such as "SuperUser", and that name is what
         * GroupInfoEntity.toString prints for the creator.
         */
        @Override
        public final String toString() {
            return super.toString();
        }
    }
}
