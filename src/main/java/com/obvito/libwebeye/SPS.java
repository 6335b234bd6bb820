package com.obvito.libwebeye;

/**
 * Sequence parameter set fields named after H.264 syntax elements. Flags hold 0 or 1.
 */
class SPS {
	//-codec comment: supposed to be unsigned int
	int profile_idc;
	//-codec comment: supposed to be unsigned int
	int constraint_set0_flag;
	//-codec comment: supposed to be unsigned int
	int constraint_set1_flag;
	//-codec comment: supposed to be unsigned int
	int constraint_set2_flag;
	//-codec comment: supposed to be unsigned int
	int constraint_set3_flag;
	//-codec comment: supposed to be unsigned int
	int reserved_zero_4bits;
	//-codec comment: supposed to be unsigned int
	int level_idc;
	//-codec comment: supposed to be unsigned int
	int seq_parameter_set_id;
	//-codec comment: supposed to be unsigned int
	int chroma_format_idc;
	//-codec comment: supposed to be unsigned int
	int residual_colour_transform_flag;
	//-codec comment: supposed to be unsigned int
	int bit_depth_luma_minus8;
	//-codec comment: supposed to be unsigned int
	int bit_depth_chroma_minus8;
	//-codec comment: supposed to be unsigned int
	int qpprime_y_zero_transform_bypass_flag;
	//-codec comment: supposed to be unsigned int
	int seq_scaling_matrix_present_flag;
	/**
	 * Eight flags, matching six 4x4 and two 8x8 list slots below.
	 */
	int[] seq_scaling_list_present_flag = new int[8];
	int[][] ScalingList4x4 = new int[6][20];
	int[] UseDefaultScalingMatrix4x4Flag = new int[6];
	int[][] ScalingList8x8 = new int[2][20];
	int[] UseDefaultScalingMatrix8x8Flag = new int[2];
	//-codec comment: supposed to be unsigned int
	int log2_max_frame_num_minus4;
	//-codec comment: supposed to be unsigned int
	int pic_order_cnt_type;
	//-codec comment: supposed to be unsigned int
	int log2_max_pic_order_cnt_lsb_minus4;
	int delta_pic_order_always_zero_flag;
	//-codec comment: supposed to be signed int
	int offset_for_non_ref_pic;
	//-codec comment: supposed to be signed int
	int offset_for_top_to_bottom_field;
	//-codec comment: supposed to be unsigned int
	int num_ref_frames_in_pic_order_cnt_cycle;
	//-codec comment: supposed to be signed int
	int[] offset_for_ref_frame = new int[256];
	//-codec comment: supposed to be unsigned int
	int num_ref_frames;
	//-codec comment: supposed to be unsigned int
	int gaps_in_frame_num_value_allowed_flag;
	//-codec comment: supposed to be unsigned int
	int pic_width_in_mbs_minus1;
	//-codec comment: supposed to be unsigned int
	int pic_height_in_map_units_minus1;
	//-codec comment: supposed to be unsigned int
	int frame_mbs_only_flag;
	//-codec comment: supposed to be unsigned int
	int mb_adaptive_frame_field_flag;
	//-codec comment: supposed to be unsigned int
	int direct_8x8_inference_flag;
	//-codec comment: supposed to be unsigned int
	int frame_cropping_flag;
	//-codec comment: supposed to be unsigned int
	int frame_crop_left_offset;
	//-codec comment: supposed to be unsigned int
	int frame_crop_right_offset;
	//-codec comment: supposed to be unsigned int
	int frame_crop_top_offset;
	//-codec comment: supposed to be unsigned int
	int frame_crop_bottom_offset;
	//-codec comment: supposed to be unsigned int
	int vui_parameters_present_flag;
	VUI myVUI;
	HRD myHRD;
	
	/**
	 * VUI and HRD are always allocated, so readers need no null check even when
	 * vui_parameters_present_flag is 0.
	 */
	SPS() {
		myVUI = new VUI();
		myHRD = new HRD();
	}
	
}
