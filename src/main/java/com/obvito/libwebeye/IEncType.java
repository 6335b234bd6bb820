/*
 * Byte codes for encoding types, compared against StreamInfo.encoding_type.
 */
package com.obvito.libwebeye;

interface IEncType {
	byte ENC_WAVLET = 0x01;
	byte ENC_Deferential_WAVLET = 0x02;
	byte ENC_JPEG = 0x03;
	byte ENC_MPEG4 = 0x04;
	byte ENC_MPEG4P = 0x05;
	byte ENC_H264 = 0x06;
}
