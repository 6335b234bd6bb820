/*
 * Finds the coded picture size by scanning an Annex B buffer one NAL unit at a time. Each unit is
 * copied into a BS bit reader with emulation prevention bytes removed, and its one-byte header is
 * read. An access unit delimiter records its picture type; the first sequence parameter set is
 * parsed field by field, passed to setSize, and ends the scan. u1, u, ue and se all advance the
 * shared BS cursor (p, bits_left), so the fields must be read in exact syntax order for later
 * fields to land on the right bits.
 */
package com.obvito.libwebeye;

/**
 * Finds the picture size given by the sequence parameter set at the start of an H.264 key frame
 * (Annex B start codes). image_width and image_height stay -1 when the bytes hold no SPS. Bits read
 * past the end of the bytes read as 0, so a buffer that ends inside the SPS after its size fields
 * still gives the size.
 */
class H264Analyzer {
	/**
	 * Compared with the low five bits of each NAL header byte.
	 */
	static final int NAL_UNIT_TYPE_SPS = 7;
	static final int NAL_UNIT_TYPE_AUD = 9;

	/**
	 * Set only by setSize, so they remain -1 unless an SPS is reached.
	 */
	int image_width = -1;
	int image_height = -1;
	/**
	 * Holds the most recently read NAL header, AUD and SPS.
	 */
	h264Stream h = new h264Stream();

	H264Analyzer(byte[] buf, int size) {
		h.myNAL = new NAL();
		// start is the first byte after a start code; with a four-byte 00 00 00 01 the extra zero
		// simply ends the preceding unit.
		int start = nextStartCode(buf, 0, size);
		while (start >= 0) {
			int next = nextStartCode(buf, start, size);
			// Steps back over the three start code bytes so a unit never includes the next start
			// code; the last unit runs to size.
			int end = next < 0 ? size : next - 3;
			BS b = rbsp(buf, start, end);
			readNalHeader(b);
			if (h.myNAL.nal_unit_type == NAL_UNIT_TYPE_AUD) {
				h.myAUD = new AUD();
				h.myAUD.primary_pic_type = u(b, 3);
			} else if (h.myNAL.nal_unit_type == NAL_UNIT_TYPE_SPS) {
				h.mySPS = new SPS();
				readSps(h.mySPS, b);
				setSize(h.mySPS);
				return;
			}
			// When no further start code exists, next is -1 and the loop ends.
			start = next;
		}
	}

	/** Returns the index just after the next 00 00 01 at or after from, or -1. */
	private static int nextStartCode(byte[] buf, int from, int size) {
		// i + 2 < size keeps buf[i + 2] in range; buffers shorter than three bytes give -1.
		for (int i = from; i + 2 < size; i++) {
			if (buf[i] == 0 && buf[i + 1] == 0 && buf[i + 2] == 1) {
				return i + 3;
			}
		}
		return -1;
	}

	/** The NAL unit's bytes with emulation prevention bytes (00 00 03) removed. */
	private static BS rbsp(byte[] buf, int from, int to) {
		BS b = new BS();
		// Sized to the raw length; dropping bytes only shrinks the content, so end = n never
		// exceeds the array.
		b.bitStream = new char[Math.max(0, to - from)];
		int n = 0;
		int zeros = 0;
		for (int i = from; i < to; i++) {
			int v = buf[i] & 0xFF;
			// After two zero bytes a 03 is dropped and the zero count reset, so 00 00 03 01 yields
			// 00 00 01.
			if (zeros >= 2 && v == 3) {
				zeros = 0;
				continue;
			}
			zeros = (v == 0) ? zeros + 1 : 0;
			b.bitStream[n++] = (char) v;
		}
		b.start = 0;
		b.p = 0;
		b.end = n;
		b.bits_left = 8;
		return b;
	}

	private static int u1(BS b) {
		if (b.p >= b.end) {
			return 0;
		}
		b.bits_left--;
		// Bits are taken most significant first: bits_left drops to 7 before the first shift.
		int r = (b.bitStream[b.p] >> b.bits_left) & 1;
		if (b.bits_left == 0) {
			b.p++;
			b.bits_left = 8;
		}
		return r;
	}

	private static int u(BS b, int n) {
		int r = 0;
		for (int i = 0; i < n; i++) {
			// Bits accumulate big-endian: 1, 0, 1 give 5.
			r = (r << 1) | u1(b);
		}
		return r;
	}

	private static int ue(BS b) {
		int zeros = 0;
		// Exp-Golomb: count leading zeros, then read that many bits, giving 2^zeros - 1 + suffix.
		// For 00111 that is two zeros, the 1 ends the loop, suffix 11 = 3, so 4 - 1 + 3 = 6.
		// Running out of bytes inside the prefix returns 0; 1L keeps the shift valid at the
		// 32-zero cap.
		while (u1(b) == 0 && zeros < 32) {
			if (b.p >= b.end) {
				return 0;
			}
			zeros++;
		}
		return (int) ((1L << zeros) - 1 + (zeros == 0 ? 0 : u(b, zeros)));
	}

	private static int se(BS b) {
		int k = ue(b);
		// Maps 0, 1, 2, 3, 4 to 0, 1, -1, 2, -2.
		return (k & 1) != 0 ? (k + 1) / 2 : -(k / 2);
	}

	private void readNalHeader(BS b) {
		// For 0x67 this gives 0, then 3, then 7.
		h.myNAL.forbidden_zero_bit = u1(b);
		h.myNAL.nal_ref_idc = u(b, 2);
		h.myNAL.nal_unit_type = u(b, 5);
	}

	private static void readScalingList(BS b, int[] list, int size) {
		// Each entry adds a signed delta to the previous one modulo 256: last 8 with delta -10
		// gives 254. Once next reaches 0, every remaining entry repeats last.
		int last = 8;
		int next = 8;
		for (int j = 0; j < size; j++) {
			if (next != 0) {
				next = (last + se(b) + 256) % 256;
			}
			list[j] = (next == 0) ? last : next;
			last = list[j];
		}
	}

	private static void readSps(SPS sps, BS b) {
		sps.profile_idc = u(b, 8);
		sps.constraint_set0_flag = u1(b);
		sps.constraint_set1_flag = u1(b);
		sps.constraint_set2_flag = u1(b);
		sps.constraint_set3_flag = u1(b);
		sps.reserved_zero_4bits = u(b, 4);
		sps.level_idc = u(b, 8);
		sps.seq_parameter_set_id = ue(b);
		// Default for profiles that do not carry the field; setSize chooses crop units from it.
		sps.chroma_format_idc = 1;
		int p = sps.profile_idc;
		// Only these profiles carry the chroma, bit depth and scaling fields; for others those
		// bits are absent, and reading them would shift every later field.
		if (p == 100 || p == 110 || p == 122 || p == 244 || p == 44 || p == 83 || p == 86
				|| p == 118 || p == 128 || p == 138 || p == 139 || p == 134 || p == 135) {
			sps.chroma_format_idc = ue(b);
			if (sps.chroma_format_idc == 3) {
				sps.residual_colour_transform_flag = u1(b);
			}
			sps.bit_depth_luma_minus8 = ue(b);
			sps.bit_depth_chroma_minus8 = ue(b);
			sps.qpprime_y_zero_transform_bypass_flag = u1(b);
			sps.seq_scaling_matrix_present_flag = u1(b);
			if (sps.seq_scaling_matrix_present_flag == 1) {
				for (int i = 0; i < 8; i++) {
					sps.seq_scaling_list_present_flag[i] = u1(b);
					if (sps.seq_scaling_list_present_flag[i] == 1) {
						if (i < 6) {
							readScalingList(b, sps.ScalingList4x4[i], 16);
						} else {
							// ScalingList8x8 rows hold 20 entries; the 64-entry list is read through
							readScalingList(b, new int[64], 64);
						}
					}
				}
			}
		}
		// Fields ahead of the size are read even though only a few are used, because each one
		// decides where the next begins.
		sps.log2_max_frame_num_minus4 = ue(b);
		sps.pic_order_cnt_type = ue(b);
		if (sps.pic_order_cnt_type == 0) {
			sps.log2_max_pic_order_cnt_lsb_minus4 = ue(b);
		} else if (sps.pic_order_cnt_type == 1) {
			sps.delta_pic_order_always_zero_flag = u1(b);
			sps.offset_for_non_ref_pic = se(b);
			sps.offset_for_top_to_bottom_field = se(b);
			sps.num_ref_frames_in_pic_order_cnt_cycle = ue(b);
			// The count comes from the stream; the 256 bound caps the loop however large it is.
			for (int i = 0; i < sps.num_ref_frames_in_pic_order_cnt_cycle && i < 256; i++) {
				sps.offset_for_ref_frame[i] = se(b);
			}
		}
		sps.num_ref_frames = ue(b);
		sps.gaps_in_frame_num_value_allowed_flag = u1(b);
		sps.pic_width_in_mbs_minus1 = ue(b);
		sps.pic_height_in_map_units_minus1 = ue(b);
		sps.frame_mbs_only_flag = u1(b);
		if (sps.frame_mbs_only_flag == 0) {
			sps.mb_adaptive_frame_field_flag = u1(b);
		}
		sps.direct_8x8_inference_flag = u1(b);
		sps.frame_cropping_flag = u1(b);
		if (sps.frame_cropping_flag == 1) {
			sps.frame_crop_left_offset = ue(b);
			sps.frame_crop_right_offset = ue(b);
			sps.frame_crop_top_offset = ue(b);
			sps.frame_crop_bottom_offset = ue(b);
		}
		sps.vui_parameters_present_flag = u1(b);
		if (sps.vui_parameters_present_flag == 1) {
			readVui(sps, b);
		}
	}

	private static void readVui(SPS sps, BS b) {
		VUI v = sps.myVUI;
		v.aspect_ratio_info_present_flag = u1(b);
		if (v.aspect_ratio_info_present_flag == 1) {
			v.aspect_ratio_idc = u(b, 8);
			if (v.aspect_ratio_idc == 255) { // Extended_SAR
				v.sar_width = u(b, 16);
				v.sar_height = u(b, 16);
			}
		}
		v.overscan_info_present_flag = u1(b);
		if (v.overscan_info_present_flag == 1) {
			v.overscan_appropriate_flag = u1(b);
		}
		v.video_signal_type_present_flag = u1(b);
		if (v.video_signal_type_present_flag == 1) {
			v.video_format = u(b, 3);
			v.video_full_range_flag = u1(b);
			v.colour_description_present_flag = u1(b);
			if (v.colour_description_present_flag == 1) {
				v.colour_primaries = u(b, 8);
				v.transfer_characteristics = u(b, 8);
				v.matrix_coefficients = u(b, 8);
			}
		}
		v.chroma_loc_info_present_flag = u1(b);
		if (v.chroma_loc_info_present_flag == 1) {
			v.chroma_sample_loc_type_top_field = ue(b);
			v.chroma_sample_loc_type_bottom_field = ue(b);
		}
		v.timing_info_present_flag = u1(b);
		if (v.timing_info_present_flag == 1) {
			v.num_units_in_tick = u(b, 32);
			v.time_scale = u(b, 32);
			v.fixed_frame_rate_flag = u1(b);
		}
		v.nal_hrd_parameters_present_flag = u1(b);
		if (v.nal_hrd_parameters_present_flag == 1) {
			readHrd(sps.myHRD, b);
		}
		v.vcl_hrd_parameters_present_flag = u1(b);
		if (v.vcl_hrd_parameters_present_flag == 1) {
			readHrd(sps.myHRD, b);
		}
		if (v.nal_hrd_parameters_present_flag == 1 || v.vcl_hrd_parameters_present_flag == 1) {
			v.low_delay_hrd_flag = u1(b);
		}
		v.pic_struct_present_flag = u1(b);
		v.bitstream_restriction_flag = u1(b);
		if (v.bitstream_restriction_flag == 1) {
			v.motion_vectors_over_pic_boundaries_flag = u1(b);
			v.max_bytes_per_pic_denom = ue(b);
			v.max_bits_per_mb_denom = ue(b);
			v.log2_max_mv_length_horizontal = ue(b);
			v.log2_max_mv_length_vertical = ue(b);
			v.num_reorder_frames = ue(b);
			v.max_dec_frame_buffering = ue(b);
		}
	}

	private static void readHrd(HRD hrd, BS b) {
		hrd.cpb_cnt_minus1 = ue(b);
		hrd.bit_rate_scale = u(b, 4);
		hrd.cpb_size_scale = u(b, 4);
		for (int i = 0; i <= hrd.cpb_cnt_minus1 && i < 32; i++) {
			hrd.bit_rate_value_minus1[i] = ue(b);
			hrd.cpb_size_value_minus1[i] = ue(b);
			hrd.cbr_flag[i] = u1(b);
		}
		hrd.initial_cpb_removal_delay_length_minus1 = u(b, 5);
		hrd.cpb_removal_delay_length_minus1 = u(b, 5);
		hrd.dpb_output_delay_length_minus1 = u(b, 5);
		hrd.time_offset_length = u(b, 5);
	}

	/** Width and height in pixels, as H.264 7.4.2.1.1 derives them, cropping included. */
	private void setSize(SPS sps) {
		// Width counts 16-pixel macroblocks: 120 gives 1920.
		int width = (sps.pic_width_in_mbs_minus1 + 1) * 16;
		// With frame_mbs_only_flag 0 a map unit covers a field pair, so the height doubles: 34
		// units give 1088 instead of 544.
		int height = (2 - sps.frame_mbs_only_flag) * (sps.pic_height_in_map_units_minus1 + 1) * 16;
		if (sps.frame_cropping_flag == 1) {
			int cropUnitX = 1;
			// For 4:2:0 progressive video the crop unit is 2x2, so a bottom offset of 4 removes 8
			// rows, taking 1088 to 1080; for 4:2:2 only the horizontal unit doubles.
			int cropUnitY = 2 - sps.frame_mbs_only_flag;
			if (sps.chroma_format_idc == 1) { // 4:2:0
				cropUnitX = 2;
				cropUnitY *= 2;
			} else if (sps.chroma_format_idc == 2) { // 4:2:2
				cropUnitX = 2;
			}
			width -= (sps.frame_crop_left_offset + sps.frame_crop_right_offset) * cropUnitX;
			height -= (sps.frame_crop_top_offset + sps.frame_crop_bottom_offset) * cropUnitY;
		}
		image_width = width;
		image_height = height;
	}
}
