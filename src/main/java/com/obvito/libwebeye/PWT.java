package com.obvito.libwebeye;

/**
 * Prediction weight table. Arrays are indexed by reference index, up to 64 entries per list.
 */
class PWT {
	//-codec comment: supposed to be unsigned int
	int luma_log2_weight_denom;
	//-codec comment: supposed to be unsigned int
	int chroma_log2_weight_denom;
	//-codec comment: supposed to be unsigned int
	int luma_weight_l0_flag;
	//-codec comment: supposed to be signed int
	int[] luma_weight_l0 = new int[64];
	//-codec comment: supposed to be signed int
	int[] luma_offset_l0 = new int[64];
	//-codec comment: supposed to be unsigned int
	int chroma_weight_l0_flag;
	//-codec comment: supposed to be signed int
	int[][] chroma_weight_l0 = new int[64][2];
	//-codec comment: supposed to be signed int
	int[][] chroma_offset_l0 = new int[64][2];
	int luma_weight_l1_flag;
	//-codec comment: supposed to be signed int
	int[] luma_weight_l1 = new int[64];
	//-codec comment: supposed to be signed int
	int[] luma_offset_l1 = new int[64];
	//-codec comment: supposed to be unsigned int
	int chroma_weight_l1_flag;
	//-codec comment: supposed to be signed int
	int[][] chroma_weight_l1 = new int[64][2];
	//-codec comment: supposed to be signed int
	int[][] chroma_offset_l1 = new int[64][2];
	
}
