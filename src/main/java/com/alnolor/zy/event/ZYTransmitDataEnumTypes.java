/*
 * Groups the numeric codes used in transmission: authentication, encryption, acknowledgment level,
 * endpoint direction and acknowledgment result. Each constant pairs a code from getV with a text
 * from getDesc, and CallbackTransmit gives the shape for a send result. The codes are not ordinals
 * and can skip numbers.
 */
package com.alnolor.zy.event;

public final class ZYTransmitDataEnumTypes {

    public enum TransmitAuthType {
        NOAUTH(0, "NoAuth"),
        AuthOnce(1, "ZOT"),
        /**
         * AuthPeriodExipre has ordinal 2 but code 3, and no constant here has code 2.
         */
        AuthPeriodExipre(3, "timeout/Expire or Session");

        private int v;
        private String desc;

        TransmitAuthType(int value, String text) {
            this.v = value;
            this.desc = text;
        }

        public final String getDesc() {
            return this.desc;
        }

        public final int getV() {
            return v;
        }
    }

    public enum TransmitEncryptType {
        NO(0, "NOEncrypt"),
        /**
         * Uses codes 0, 2 and 3; no constant has code 1.
         */
        Normal(2, "XOR"),
        AES(3, "AES");

        private int v;
        private String desc;

        TransmitEncryptType(int value, String text) {
            this.v = value;
            this.desc = text;
        }

        public final String getDesc() {
            return this.desc;
        }

        public final int getV() {
            return v;
        }
    }

    public enum TransmitQOSLevelType {
        NoAck(0, "need't ack"),
        NeedAck_Auto(1, "had ack.auto"),
        NeedAck_Operate(2, "need ack.user."),
        /**
         * Shares code 0 with NoAck, so the code alone cannot tell the two apart.
         */
        NoAck_ReceivedMaxOnePkt_NoRepeat(0, "need't ack");
        private int v;
        private String desc;

        TransmitQOSLevelType(int value, String text) {
            this.v = value;
            this.desc = text;
        }

        public final String getDesc() {
            return this.desc;
        }

        public final int getV() {
            return v;
        }
    }

    /**
     * 透传端到端类型
     */
    public enum TransmitEndpointToEndpointType {
        /**
         * Here the codes match the ordinals 0 to 3.
         */
        DevToDev(0, "DevToDev"),
        DevToApp(1, "DevToApp"),
        AppToDev(2, "AppToDev"),
        AppToApp(3, "AppToApp");

        private int v;
        private String desc;

        TransmitEndpointToEndpointType(int value, String text) {
            this.v = value;
            this.desc = text;
        }

        public final String getDesc() {
            return this.desc;
        }

        public final int getV() {
            return v;
        }
    }

    public enum TransmitACKType {
        Request(0, "Request"),
        ResponseSuccess(1, "ResponseSuccess"),
        AuthError(2, "AuthError"),
        DecryptError(3, "DecryptError"),
        Other_Timeout(11, "Other_Timeout"),
        Other_NONE(12, "Other_NONE"),
        Other_InvlaidValue(13, "Other_InvalidValue");


        private int v;
        private String desc;

        TransmitACKType(int value, String text) {
            this.v = value;
            this.desc = text;
        }

        public final String getDesc() {
            return this.desc;
        }

        public final int getV() {
            return v;
        }

        /**
         * Searches linearly by code, not by name as Enum.valueOf(String) does. 11 gives
         * Other_Timeout, while an unlisted code such as 4 falls back to Other_InvlaidValue, the
         * same constant code 13 returns.
         */
        public static TransmitACKType valueOf(int value) {
            TransmitACKType[] values = TransmitACKType.values();
            for (int i = 0; i < values.length ; ++i) {
                if (values[i].getV() == value) {
                    return values[i];
                }
            }
            return Other_InvlaidValue;
        }

    }


    public interface CallbackTransmit {
        /**
         * Receives the data, whether sending succeeded, the acknowledgment result as a
         * TransmitACKType, and resultAckMs.
         */
        void callback(byte[] datas, boolean sendOk, TransmitACKType dataResultForServerReported, String resultAckMs);

    }

}
