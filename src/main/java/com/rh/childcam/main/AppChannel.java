/*
 * Lazily created singleton that maps a fixed channel constant to a channel id string.
 * appVersionCode is private and is only assigned at its declaration, so getChannelId returns
 * "10000" and isChannelHpl returns true.
 */
package com.rh.childcam.main;

/**
 * 软件版本
 */
public class AppChannel {
    /*自用包*/
    static final int VERSION_SELF = 1;
    /*OCAREU*/
    static final int VERSION_OCAREU = 2;
    /*kapu*/
    static final int VERSION_KAPU = 3;
    /*lebang*/
    static final int VERSION_LEBANG = 4;

    private int appVersionCode = VERSION_SELF;

    static AppChannel instance;

    public static AppChannel getInstance(){
        if (instance == null){
            instance = new AppChannel();
        }
        return instance;
    }

    public String getChannelId(){
        // Unlisted codes such as VERSION_KAPU and VERSION_LEBANG fall to the default branch and
        // share the id "10000" with VERSION_SELF.
        switch (appVersionCode){
            case VERSION_SELF:
                return "10000";
            case VERSION_OCAREU:
                return "1496716509";
            default:
                return "10000";
        }
    }
    /**
     * 是否是HPL渠道
     */
    public boolean isChannelHpl(){
        return appVersionCode == VERSION_SELF;
    }
}
