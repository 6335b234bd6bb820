package com.obvito.libwebeye;

/**
 * Reference picture list reordering values for one slice.
 */
class RPLR {
	int ref_pic_list_reordering_flag_l0;
	int ref_pic_list_reordering_flag_l1;
	//-codec comment: supposed to be unsigned int
	int reordering_of_pic_nums_idc;
	//-codec comment: supposed to be unsigned int
	int abs_diff_pic_num_minus1;
	//-codec comment: supposed to be unsigned int
	int long_term_pic_num;
	
}
