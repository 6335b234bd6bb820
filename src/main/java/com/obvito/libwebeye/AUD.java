package com.obvito.libwebeye;

/**
 * Access unit delimiter fields named after H.264 syntax elements.
 */
class AUD {
	int primary_pic_type;
}
