package com.obvito.libwebeye;

/**
 * One SEI message. payload is not allocated here and stays null until assigned.
 */
class SEI {
	//-codec comment: supposed to be unsigned int
	int payloadType;
	//-codec comment: supposed to be unsigned int
	int payloadSize;
	char[] payload;
	
}
