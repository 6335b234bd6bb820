package com.obvito.libwebeye;

// Video usability information
class VUI {
	int aspect_ratio_info_present_flag;
	//-codec comment: supposed to be unsigned int
	int aspect_ratio_idc;
	//-codec comment: supposed to be unsigned int
	int sar_width;
	//-codec comment: supposed to be unsigned int
	int sar_height;
	int overscan_info_present_flag;
	int overscan_appropriate_flag;
	int video_signal_type_present_flag;
	//-codec comment: supposed to be unsigned int
	int video_format;
	int video_full_range_flag;
	int colour_description_present_flag;
	//-codec comment: supposed to be unsigned int
	int colour_primaries;
	//-codec comment: supposed to be unsigned int
	int transfer_characteristics;
	//-codec comment: supposed to be unsigned int
	int matrix_coefficients;
	int chroma_loc_info_present_flag;
	//-codec comment: supposed to be unsigned int
	int chroma_sample_loc_type_top_field;
	//-codec comment: supposed to be unsigned int
	int chroma_sample_loc_type_bottom_field;
	/**
	 * When set, the frame rate is usually time_scale / (2 * num_units_in_tick). For example, 60000
	 * / (2*1001) ≈ 29.97 fps.
	 */
	int timing_info_present_flag;
	//-codec comment: supposed to be unsigned int
	int num_units_in_tick;
	//-codec comment: supposed to be unsigned int
	int time_scale;
	int fixed_frame_rate_flag;
	int nal_hrd_parameters_present_flag;
	int vcl_hrd_parameters_present_flag;
	int low_delay_hrd_flag;
	int pic_struct_present_flag;
	int bitstream_restriction_flag;
	int motion_vectors_over_pic_boundaries_flag;
	//-codec comment: supposed to be unsigned int
	int max_bytes_per_pic_denom;
	//-codec comment: supposed to be unsigned int
	int max_bits_per_mb_denom;
	//-codec comment: supposed to be unsigned int
	int log2_max_mv_length_horizontal;
	//-codec comment: supposed to be unsigned int
	int log2_max_mv_length_vertical;
	//-codec comment: supposed to be unsigned int
	int num_reorder_frames;
	//-codec comment: supposed to be unsigned int
	int max_dec_frame_buffering;
	
}
