/*
 * Holds one device entry's connection details, display state and search result as public mutable
 * fields, with integer code constants for unit type, expand state, connection state and
 * notifications. Print writes the identifying and display fields to the debug log, but not the
 * password, id, parent, site list or status fields.
 */
package com.obvito.libwebeye;

import android.util.Log;

import java.util.ArrayList;

public class unitData {
	private final static String TAG = "WebEye_unitData";
	
    public final static int typeUnit_Normal = 0;
    public final static int typeUnit_Windvrs = 1;
    public final static int typeUnit_Sub = 2;
    public final static int typeUnit_P2P = 3;
    
    public final static int typeExpand_Collapse = 0;
    public final static int typeExpand_Expand = 1;
	
    /**
     * State codes start at 1, so the default connectStatus of -1 matches none of them.
     */
    public final static int typeState_Connect = 1;
    public final static int typeState_NONE = 2;
    public final static int typeState_DiscoveryFail = 3;
    public final static int typeState_LoginFail = 4;
    
	public final static int typeNoti_NotReceive = 0;
	public final static int typeNoti_Receive = 1;

	public unitData parent; // 그룹이 있는 장치의 경우 그 장치의 정보를 저장하도록 함.
	public String str_name;
	public String str_model;
	public String str_ip;
	public int num_port;
	public String str_serial;
	public String str_pw;
	public String str_id;
	public String str_alias;
	public int cnt_channel;
	/**
	 * Never created here, so it stays null until a caller assigns a list.
	 */
	public ArrayList<unitData> sitelist; //Site List
	public String wrs_server; // "" 가 아니면 windvrs 의 경우
	public String wrs_group; // "" 가 아니면 windvrs 의 경우
	public String discovery_type;
	public String dbId; // DB id
	public int ChannelEnable = 0; // channel enable
	public byte bFind = 2; // Device Search NONE:2, Found:1, Not Found:0
	public short[] magic = null; // device magic

	/**
	 * Expand and NotiReceive have no initializer, so they start at 0, which is Collapse and
	 * NotReceive.
	 */
	public int Expand; // 0->Collapse, 1->Expand
	public int NotiReceive;
	public int wrsFlag = 0;		// dwrsFlag on:1, off:0
	public int connectStatus = -1; // CN_STATUS
	public int win_dvr; // 윈도서버형
	public int serviceChannel = 0;

	/**
	 * String concatenation prints null fields as "null" instead of throwing.
	 */
	public void Print()
	{
		Log.d(TAG, "====< unitData Info >====");
		Log.d(TAG,"DB id : " + dbId);
		Log.d(TAG,"IP : " + str_ip);
		Log.d(TAG,"alias : " + str_alias);
		Log.d(TAG,"Port : " + num_port);
		Log.d(TAG,"model : " + str_model);
		Log.d(TAG,"name : " + str_name);
		Log.d(TAG,"serial : " + str_serial);
		Log.d(TAG,"count channel : " + cnt_channel);
		Log.d(TAG,"server : " + wrs_server);
		Log.d(TAG,"group : " + wrs_group);
		Log.d(TAG,"discovery type : " + discovery_type);
		Log.d(TAG,"win dvr : " + win_dvr);
		Log.d(TAG,"Expand : " + Expand);
		Log.d(TAG,"Find : " + bFind);
		Log.d(TAG,"NotiReceive : "+NotiReceive);
		Log.d(TAG,"=========================");
	}
}
