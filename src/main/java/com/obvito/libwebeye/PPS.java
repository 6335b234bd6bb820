package com.obvito.libwebeye;

/**
 * Picture parameter set fields, named after the H.264 syntax elements. Unsigned elements are kept
 * in Java int, so only values up to 2^31-1 read back as non-negative.
 */
class PPS {
	//-codec comment: supposed to be unsigned int
	int pic_parameter_set_id;
	//-codec comment: supposed to be unsigned int
	int seq_parameter_set_id;
	int entropy_coding_mode_flag;
	int pic_order_present_flag;
	//-codec comment: supposed to be unsigned int
	int num_slice_groups_minus1;
	//-codec comment: supposed to be unsigned int
	int slice_group_map_type;
	//-codec comment: supposed to be unsigned int
	int[] run_length_minus1 = new int[8];
	//-codec comment: supposed to be unsigned int
	int[] top_left = new int[8];
	//-codec comment: supposed to be unsigned int
	int[] bottom_right = new int[8];
	int slice_group_change_direction_flag;
	//-codec comment: supposed to be unsigned int
	int slice_group_change_rate_minus1;
	//-codec comment: supposed to be unsigned int
	int pic_size_in_map_units_minus1;
	/**
	 * Capacity bounds how many map units can carry a slice group id.
	 */
	int[] slice_group_id = new int[256];
	//-codec comment: supposed to be unsigned int
	int num_ref_idx_l0_active_minus1;
	//-codec comment: supposed to be unsigned int
	int num_ref_idx_l1_active_minus1;
	//-codec comment: supposed to be unsigned int
	int weighted_pred_flag;
	//-codec comment: supposed to be unsigned int
	int weighted_bipred_idc;
	//-codec comment: supposed to be signed int
	int pic_init_qp_minus26;
	//-codec comment: supposed to be signed int
	int pic_init_qs_minus26;

	//-codec comment: supposed to be signed int
	int chroma_qp_index_offset;
	//-codec comment: supposed to be unsigned int
	int deblocking_filter_control_present_flag;
	//-codec comment: supposed to be unsigned int
	int constrained_intra_pred_flag;
	//-codec comment: supposed to be unsigned int
	int redundant_pic_cnt_present_flag;
	//-codec comment: supposed to be unsigned int
	int transform_8x8_mode_flag;
	//-codec comment: supposed to be unsigned int
	int pic_scaling_matrix_present_flag;
	/**
	 * One flag per scaling list. The first six flag the 4x4 lists and the rest the 8x8 lists,
	 * matching the array sizes below.
	 */
	int[] pic_scaling_list_present_flag = new int[8];
	int[][] ScalingList4x4 = new int[6][20];
	int[] UseDefaultScalingMatrix4x4Flag = new int[6];
	int[][] ScalingList8x8 = new int[2][20];
	int[] UseDefaultScalingMatrix8x8Flag = new int[2];
	//-codec comment: supposed to be signed int
	int second_chroma_qp_index_offset;
	
}
