/*
 * Plain mutable holder for one video capture request's settings, whose fields start at the
 * defaults below and may be overwritten directly by any caller.
 */
package com.pelronor.hybird.module.mdHLVideoCapture.entity;

public class MDHLVideoCaptureParams {
    public String dataBase64String;
    public String idCardNum;
    public String[] ipAndPorts;
    public String ipAndPort;

    public int type = 0;//视频采集的类型
    public int videoDuration = 10;//视频采集时长
    public int videoQuality = 2;//视频分辨率
    public int cameraType = 2;//前后置采集摄像头设置
    public boolean copyToAlbum = true;//是否复制到相册
    public boolean logEnable = false;//是否开启sdk日志

    public String cerFileName = "hlfaceapi";
    /**
     * Held as a string, unlike the integer type field above.
     */
    public String parameterType="1";
}
