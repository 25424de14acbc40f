/*
 * Lazily created single instance whose start and stop pass Utils.sendBroadcastToApp the same two
 * IDs, ID_PROGRESS_DIALOG and ID_DIALOG_STATUS, followed by ID_SHOW_DIALOG or ID_HIDE_DIALOG
 * respectively.
 */
package com.welberia.ebible.utils;

public class RPIEngine
{
    public static String ID_PROGRESS_DIALOG = "ID_PROGRESS_DIALOG";
    public static String ID_DIALOG_STATUS = "ID_DIALOG_STATUS";
    public static String ID_SHOW_DIALOG = "ID_SHOW_DIALOG";
    public static String ID_HIDE_DIALOG = "ID_HIDE_DIALOG";

    private static volatile RPIEngine instance = null;

    public static RPIEngine getInstance()
    {
        // The instance is built on the first call and reused after that.
        if (instance == null)
        {
            synchronized (RPIEngine.class)
            {
                instance = new RPIEngine();
            }
        }
        return instance;
    }

    public void start()
    {
        Utils.sendBroadcastToApp(
                RPIEngine.ID_PROGRESS_DIALOG,
                RPIEngine.ID_DIALOG_STATUS,
                RPIEngine.ID_SHOW_DIALOG);
    }

    public void stop()
    {
        Utils.sendBroadcastToApp(
                RPIEngine.ID_PROGRESS_DIALOG,
                RPIEngine.ID_DIALOG_STATUS,
                RPIEngine.ID_HIDE_DIALOG);
    }
}
