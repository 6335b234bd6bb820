package com.obvito.libwebeye;

import android.util.Log;

/**
 * Connection and stream settings. src_width and src_height are derived by setSrc from resolution,
 * resolution_name, isShowPalRegion and magicNum.
 */
public class JWebEyeParm
{
	private static final String TAG = "WebEye_JWebEyeParm";	
	public JWebEyeInterface webeyeService;
	
	/**
	 * WebEyeWiz service를 사용하는 application의 별칭입니다.
	 */
	public String	alias = "";
	
	/**
	 * Network A/V를 연결하는 Username을 나타냅니다.
	 */
	public String	username = "guest";
		
	/**
	 * Network A/V를 연결하는 Password를 나타냅니다.
	 */
    public String   password = "guest";
	
	/**
	 * Network A/V Server의 IP를 나타냅니다.
	 */
    public String   address = "192.168.0.11";
	
	/**
	 * Network A/V Server의 Port를 나타냅니다.
	 */
    public int      port = 80;
	
	/**
	 * Network A/V Server의 Channel Count를 나타냅니다.
	 */
    public int      cnt_channel = 1;
	
	/**
	 * 현재 보려는 비디오의 Channel Number를 나타냅니다.(1 ~ channel_count)
	 */
    public int      channelNum = 1;
	
	/**
	 * Client에 Request하는 Stream String(ie."stream1", "stream2")을 설정합니다.
	 */
    public int      requestMode = 0;
	
	/**
	 * Client에 Request하는 프레임 레이트를 나타냅니다.
	 */
    public int      frameRate = 30;
	
	/**
	 * Client에 Request하는 Resolution을 나타냅니다.
	 */
    public int      resolution = 2;
	
	/**
	 * Alarm발생 시 Client에 Request하는 프레임 레이트를 나타냅니다.
	 */
    public int      alarmFrameRate = 8;
	
	/**
	 * Alarm발생 시 Client에 Request하는 Resolution을 나타냅니다.
	 */
    public int      alarmResolution = 2;
	
    public int      alarmMask_upper = -1;
	
    public int      alarmMask_lower = -1;
	
    public int      alarmDuration = 0;
    private int     encType = IEncType.ENC_H264;
	
	/**
	 * Wavlet Stream을 Request 할 시 QualityFactor를 나타냅니다.
	 */
    public int      encQuality = 10;
	
	/**
	 * Sensormap Parsing을 위한 값입니다.
	 */
    public int      category = -1;
	
	public short magicNum[] = null;
	
	/**
	 * 현재 접속된 Channel의 Resolution의 이름을 나타냅니다.(ie. "CIF", "QHD")
	 */
    public String   resolution_name = "CIF";
	
	/**
	 * 현재 보이는 Monitor가 PAL(True) / NTSC(False) 중 어떤 모드의 Signal을 보이는지 여부를 나타냅니다. 
	 */
    private boolean isShowPalRegion = false;
	
    public int win_dvr = 0;
	
	/**
	 * Wiznet Chip Code를 나타냅니다.
	 */
    public String	serial = "";
	
	/**
	 * Monitor Channel를 나타냅니다.
	 */
    public int monNum = -1;	
		
    /**
     * These defaults equal what setSrc gives for the default state: resolution 2 on NTSC yields
     * 352x240.
     */
    private int src_width = 352, src_height = 240;

    public StreamInfo playbackstream1;
    public StreamInfo playbackstream2;
    public int isSecondStream;

	/**
     * 설정된 Resolution에 따른 가로 Size를 나타냅니다.
     *
	 * @return 설정된 Resolution에 따른 가로 Size를 리턴합니다.
	 */
	public int getWidth() 	{
		return src_width;
	}
	
	/**
	 * 설정된 Resolution에 따른 세로 Size를 나타냅니다.
	 * 
	 * @return 설정된 Resolution에 따른 세로 Size를 리턴합니다.
	 */
	public int getHeight()	{
		return src_height;
	}
	
	/**
	 * Resolution별 크기를 수동으로 설정합니다.
	 * 
	 * @param width 가로 크기를 설정합니다.
	 * @param height 세로 크기를 설정합니다.
	 */
    public void setScreenSize(int width, int height) {
    	// This value holds only until the next setSrc call, which runs from setStreamInfo,
    	// setEncType, setResolutionName and clone.
    	src_width = width;
    	src_height = height;
    }
	
	/**
	 * 인자값으로 설정된 StreamInfo의 정보를 저장합니다.
	 * 
	 * @param info 설정할 StreamInfo
	 */
	public void setStreamInfo(StreamInfo info) {
		// A null info is ignored. A nonzero signal_type selects PAL sizes, and the size is then
		// recomputed from the new values.
		if(info == null)
			return;
		
		encType = info.encoding_type;
	    frameRate = info.frame_rate;
	    resolution = info.resolution;
	    resolution_name = info.stream_name;
		encQuality = info.quality;
		alarmFrameRate = info.alarm_frame_rate;
		alarmResolution = info.alarm_resolution;
	    
		if(info.signal_type == 0)
			isShowPalRegion = false;
		else 
			isShowPalRegion = true;
		
		setSrc();
	}	

	/**
	 * EncType을 저장합니다.(IEncType Field 참조)
	 * 
	 * @param encType encType을 설정합니다.
	 */
	public void setEncType(int encType)		{	
		this.encType = encType;		
		setSrc();
	}
	
	/**
	 * 현재 보이는 채널의 resolution을 저장합니다.
	 *   
	 * @param resolution Resolution을 설정합니다.
	 */
	public void setResolution(int resolution) {
		// Unlike the other setters this does not call setSrc, so the width and height stay stale
		// until one of those setters runs.
		this.resolution = resolution;
	}
	
	/**
	 * 현재 보이는 Resolution의 이름을 저장합니다.(ie. "D1", "960H")
	 * 
	 * @param resolution_name Resolution의 이름을 설정합니다.
	 */	
	public void setResolutionName(String resolution_name) {
		this.resolution_name = resolution_name;
		setSrc();
	}

	/**
	 * 설정된 Resolution에 따른 가로 Size를 나타냅니다.
	 * 
	 * @return 설정된 Resolution에 따른 가로 Size를 리턴합니다.
	 */
	public int getSrc_width() {
		return src_width;
	}

	/**
	 * 설정된 Resolution에 따른 세로 Size를 나타냅니다.
	 * 
	 * @return 설정된 Resolution에 따른 세로 Size를 리턴합니다.
	 */
	public int getSrc_height() {
		return src_height;
	}

	/**
	 * Resolution을 얻어옵니다.
	 * 
	 * @return 저장된 Resolution을 리턴합니다.
	 */
	public int getResolution() {
		return resolution;
	}

	/**
	 * 설정된 Resolution의 이름을 나타냅니다.(ie. "D1", "960H")
	 * 
	 * @return Resolution의 이름을 리턴합니다.
	 */
	public String getResolutionName() {
		return resolution_name;
	}
	
	/**
	 * encType을 얻어옵니다.
	 * 
	 * @return 저장된 encType(IEncType Field)을 리턴합니다.
	 */
	public int getEncType()	{
		return encType;
	}
	
	/**
	 * PAL(True) / NTSC(False) 중 어떤 모드의 Signal을 보이는지 여부를 알려줍니다.
	 * 
	 * @return PAL(True) / NTSC(False)를 리턴합니다.
	 */
	public boolean isShowPalRegion() {
		return isShowPalRegion;
	}
	
	/**
	 * Size table keyed by resolution code. Codes 3, 4, 5, 6, 8 and 11 also check resolution_name,
	 * which must then be non-null. Example: code 8 with "960H" gives 960x576 on PAL and 960x480 on
	 * NTSC. An unknown code only logs and leaves the previous size in place.
	 */
	private void setSrc() {
		if (isShowPalRegion) {
			switch (resolution) {
			case 0: // CIF 1/16
				src_width = 92;
				src_height = 72;
				break;
			case 1: // CIF 1/4
			case 2: // CIF 
				src_width = 352;
				src_height = 288;
				break;
			case 3: // CIF 1/2, 16:9
				if (resolution_name.equals("QHD")) {
					src_width = 320;
					src_height = 180;
				}
				else if (resolution_name.equals("180p")) {
					src_width = 320;
					src_height = 176;
				}
				else {
					src_width = 704;
					src_height = 288;					
				}
				break;
			case 4: // 2CIF 
				if (resolution_name.equals("QFHD")) {
					src_width = 480;
					src_height = 270;
				}
				else {
					src_width = 704;
					src_height = 576;
				}
				break;
			case 5: // CIF 1/8, 16:9
				if (resolution_name.equals("q960H")) {
					src_width = 480;
					src_height = 288;
				}
				else {
					src_width = 176;
					src_height = 144;
				}
				break;
			case 6: // CIF, 16:9
				if (resolution_name.equals("nHD")) {
					src_width = 640;
					src_height = 360;
				}
				else {
					src_width = 352;
					src_height = 288;					
				}
				break;
			case 7: // D1 1/2
				src_width = 720;
				src_height = 288;
				break;
			case 8: // D1	
				if (resolution_name.equals("qHD")) {
					src_width = 960;
					src_height = 540;
				}
				else if (resolution_name.equals("960H")) {
					src_width = 960;
					src_height = 576;
				}
				else {
					src_width = 720;
					src_height = 576;
				}
				break;
			case 9: // 720p
				src_width = 1280;
				src_height = 720;
				break;
			case 10: // SXGA
				src_width = 1280;
				src_height = 1024;
				break;	
			case 11: // 1080p
				if (resolution_name.equals("FHD")) {
					src_width = 1920;
					src_height = 1080;
				}
				else if (magicNum != null && magicNum[2] == MAGIC3_HD400MX && magicNum[3] == MAGIC4_HD400MX) {
					src_width = 1920;
					src_height = 1080;
				}
				else if (magicNum != null && magicNum[2] == MAGIC3_HD401MX && magicNum[3] == MAGIC4_HD401MX) {
					src_width = 1920;
					src_height = 1080;
				}
				else {
					// 1088 is 1080 rounded up to a multiple of 16.
					src_width = 1920;
					src_height = 1088;
				}
				break;
			default:
				Log.i(TAG, "Codec Init Error, resolution : " + resolution);
				break;
			}
		} 
		else {
			switch (resolution) {
			case 0:// CIF 1/16
				src_width = 90;
				src_height = 60;
				break;
			case 1:// CIF 1/4
			case 2:// CIF
				src_width = 352;
				src_height = 240;
				break;
			case 3:// CIF 1/2, 16:9
				if (resolution_name.equals("QHD")) {
					src_width = 320;
					src_height = 180;
				}
				else if (resolution_name.equals("180p")) {
					src_width = 320;
					src_height = 176;
				}
				else {
					src_width = 704;
					src_height = 240;					
				}
				break;
			case 4:// 2CIF
				if (resolution_name.equals("QFHD")) {
					src_width = 480;
					src_height = 270;
				}
				else {
					src_width = 704;
					src_height = 480;
				}
				break;
			case 5:// CIF 1/8 or D1 1/4, 16:9
				if (resolution_name.equals("q960H")) {
					src_width = 480;
					src_height = 240;
				}
				else {
					src_width = 176;
					src_height = 120;
				}
				break;
			case 6: // CIF, 16:9
				if (resolution_name.equals("nHD")) {
					src_width = 640;
					src_height = 360;
				}
				else {
					src_width = 352;
					src_height = 240;					
				}
				break;
			case 7:// D1 1/2
				src_width = 720;
				src_height = 240;
				break;
			case 8:// D1
				if (resolution_name.equals("qHD")) {
					src_width = 960;
					src_height = 540;
				}
				else if (resolution_name.equals("960H")) {
					src_width = 960;
					src_height = 480;
				}
				else {
					src_width = 720;
					src_height = 480;
				}
				break;
			case 9: // 720p
				src_width = 1280;
				src_height = 720;
				break;
			case 10: // SXGA
				src_width = 1280;
				src_height = 1024;
				break;	
			case 11: // 1080p
				if (resolution_name.equals("FHD")) {
					src_width = 1920;
					src_height = 1080;
				}
				else if (magicNum != null && magicNum[2] == MAGIC3_HD400MX && magicNum[3] == MAGIC4_HD400MX) {
					src_width = 1920;
					src_height = 1080;
				}
				else if (magicNum != null && magicNum[2] == MAGIC3_HD401MX && magicNum[3] == MAGIC4_HD401MX) {
					src_width = 1920;
					src_height = 1080;
				}
				else {
					src_width = 1920;
					src_height = 1088;
				}
				break;
			default:
				Log.i(TAG, "Codec Init Error, resolution : " + resolution);
				break;
			}
		}
	}
		
	public static final short MAGIC3_HD400MX = (short) 0x103D;	// 4157
	public static final short MAGIC4_HD400MX = (short) 0xE8;	// 232
	public static final short MAGIC3_HD401MX = (short) 0x1040;	// 4160
	public static final short MAGIC4_HD401MX = (short) 0xEB;	// 235
	
	@Override
	public JWebEyeParm clone()	{
		JWebEyeParm parm = new JWebEyeParm();
		
		parm.webeyeService = webeyeService;
		parm.address = address;
		parm.port = port;
		parm.alias = alias;
		parm.cnt_channel = cnt_channel;
		parm.channelNum = channelNum;
		parm.requestMode = requestMode;
		parm.encQuality = encQuality;
		parm.alarmFrameRate = alarmFrameRate;
		parm.alarmResolution = alarmResolution;
		parm.alarmMask_upper = alarmMask_upper;
		parm.alarmMask_lower = alarmMask_lower;
		parm.alarmDuration = alarmDuration;
		
		parm.encType = encType;
		parm.frameRate = frameRate;
		parm.password = password;
		parm.username = username;
		parm.resolution = resolution;
		parm.resolution_name = resolution_name;
		parm.win_dvr = win_dvr;
		parm.serial = serial;
		parm.isShowPalRegion = isShowPalRegion;
		
		if (magicNum != null) {
			parm.magicNum = magicNum.clone();
			
		}
		
		parm.setSrc();
		
		return parm;
	}
	
	public int	sizeSet = 0;

}
