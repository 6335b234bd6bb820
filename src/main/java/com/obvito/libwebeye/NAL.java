package com.obvito.libwebeye;

/**
 * NAL unit header fields named after H.264 syntax elements.
 */
class NAL {
	int forbidden_zero_bit;
	int nal_ref_idc;
	int nal_unit_type;
}
