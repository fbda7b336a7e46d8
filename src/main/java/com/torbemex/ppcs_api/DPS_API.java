package com.torbemex.ppcs_api;

public class DPS_API {
    static {
        // If the library fails to load, only the error is printed; each native method below then
        // throws UnsatisfiedLinkError when called.
        try {
            System.loadLibrary("DPS_API_PPCS");
        } catch (UnsatisfiedLinkError e) {
            System.out.println("!!!!! loadLibrary(DPS_API_PPCS), Error:" + e.getMessage());
        }
	}

    /**
     * @brief  初始化DPS
     * @param[in] sDPSServerIP  DPS服务器的IP地址
     * @param[in] sDPSServerPort    端口
     * @param[in] sServerName   服务名称
     * @param[in] nTimeOut      超时时间
     * @return  ERROR_DPS Enumeration see \ref ERROR_DPS
     */
    public static native int    DPS_Initialize(String sDPSServerIP, int sDPSServerPort,
                                               String sServerName, int nTimeOut);
	
	/**
	 * DPS_Service treats a -1 from a blocked DPS_RecvNotify as interruption by this call, and runs
	 * DPS_Initialize again before the next receive.
	 */
	public static native int    DPS_DeInitialize();

    /**
     * @brief  获取推送服务器的Token
     * @param[out] pToken   存放 Token
     * @param[in]  nTokenSize pToken的Size
     * @return ERROR_DPS Enumeration see \ref ERROR_DPS
     */
    public static native int    DPS_TokenAcquire(byte[] pToken, int nTokenSize);

	/**
     * @brief  接收推送通知
     * @param[in] sRecvKey      接收端KEY
     * @param[out]pNotifyBuffer 存放json格式的通知内容
     * @param[in][out]pNotifySize;   IN  = 存放通知的Buffer Size
     *                              OUT = 实际收到通知的Size
     * @param[in] nTimeOut      超时时间
     * @return ERROR_DPS Enumeration see \ref ERROR_DPS
     */
    public static native int    DPS_RecvNotify(String sRecvKey,         // 接收端KEY
                                               byte[] pNotifyBuffer,    // 通知内容
                                               int[] pNotifySize,      // 通知大小
                                               int nTimeout);			// 超时时间

	/**
     * @brief  获取API版本信息
     * @param[out] pVersion     API版本信息
     * @return  版本信息
     */
    public static native String DPS_GetAPIVersion(int[] pVersion);
	

}
