/*
 * Holds the parsed H.264 NAL, SPS, PPS, AUD, SEI and slice records.
 */
package com.obvito.libwebeye;

class h264Stream 
{
	NAL myNAL;
	SPS mySPS;
	PPS myPPS;
	AUD myAUD;
	SEI mySEI;
	SEI[] mySEIs;
	int num_seis;
	SLICE mySLICE;
}
