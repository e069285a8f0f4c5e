/*
 * Receives the outcome of HttpManager.doPost; every hook defaults to doing nothing, so subclasses
 * override only the cases they handle.
 */
package me.tormevel.oneplustoolbox.http;

import org.json.JSONArray;

public abstract class HttpCallBack
{
    /**
     * 请求成功
     */
    public void onRequestSuccess(JSONArray result)
    {

    }

    /**
     * 请求失败
     */
    public void onRequestFaile(String why)
    {

    }

    /**
     * 连接失败
     *
     * @param responseCode
     */
    public void onConnectFaile(int responseCode)
    {

    }
}
