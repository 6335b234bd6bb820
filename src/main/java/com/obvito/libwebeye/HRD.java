/*
 * Data holder without methods; its three arrays have 32 int slots each, and cbr_flag stores
 * booleans as ints.
 */
package com.obvito.libwebeye;

class HRD {
	int [] bit_rate_value_minus1 = new int[32];
	int [] cpb_size_value_minus1 = new int[32];
	int [] cbr_flag = new int[32]; // bool
	int cpb_cnt_minus1;
	int bit_rate_scale;
	int cpb_size_scale;
	int initial_cpb_removal_delay_length_minus1;
	int cpb_removal_delay_length_minus1;
	int dpb_output_delay_length_minus1;
	int time_offset_length;
}
