package com.obvito.libwebeye;

/**
 * Slice header fields named after H.264 syntax elements. Unsigned values above 2^31-1 would appear
 * negative in these ints.
 */
class SLICE {
	//-codec comment: supposed to be unsigned int
	int first_mb_in_slice;
	//-codec comment: supposed to be unsigned int
	int slice_type;
	//-codec comment: supposed to be unsigned int
	int pic_parameter_set_id;
	//-codec comment: supposed to be unsigned int
	int frame_num;
	//-codec comment: supposed to be unsigned int
	int field_pic_flag;
	//-codec comment: supposed to be unsigned int
	int bottom_field_flag;
	//-codec comment: supposed to be unsigned int
	int idr_pic_id;
	//-codec comment: supposed to be unsigned int
	int pic_order_cnt_lsb;
	//-codec comment: supposed to be signed int
	int delta_pic_order_cnt_bottom;
	//-codec comment: supposed to be signed int
	int[] delta_pic_order_cnt = new int[2];
	//-codec comment: supposed to be unsigned int
	int redundant_pic_cnt;
	//-codec comment: supposed to be unsigned int
	int direct_spatial_mv_pred_flag;
	//-codec comment: supposed to be unsigned int
	int num_ref_idx_active_override_flag;
	//-codec comment: supposed to be unsigned int
	int num_ref_idx_l0_active_minus1;
	//-codec comment: supposed to be unsigned int
	int num_ref_idx_l1_active_minus1;
	//-codec comment: supposed to be unsigned int
	int cabac_init_idc;
	//-codec comment: supposed to be signed int
	int slice_qp_delta;
	//-codec comment: supposed to be unsigned int
	int sp_for_switch_flag;
	//-codec comment: supposed to be signed int
	int slice_qs_delta;
	//-codec comment: supposed to be unsigned int
	int disable_deblocking_filter_idc;
	//-codec comment: supposed to be signed int
	int slice_alpha_c0_offset_div2;
	//-codec comment: supposed to be signed int
	int slice_beta_offset_div2;
	//-codec comment: supposed to be unsigned int
	int slice_group_change_cycle;
	PWT myPWT;
	RPLR myRPLR;
	DRPM myDRPM;
	
	/**
	 * Allocates the three sub-structures up front, so a new SLICE never has them null and a parser
	 * can write into them directly.
	 */
	SLICE() {
		myPWT = new PWT();
		myRPLR = new RPLR();
		myDRPM = new DRPM();
	}
	
}
