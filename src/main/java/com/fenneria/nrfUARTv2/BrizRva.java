package com.fenneria.nrfUARTv2;

/** Briz^RVA 2.0 RVA Status
 *  Family 0x04 relevant objects
 *
 */
class BrizRva
{

    // Obiekt 0x01
    private String gName;
    // Obiekt 0x02
    private short gRelay;    // relay number (0 -1 , 1 -2 )
    // Obiekt 0x03
    // OnOff = 0 'w' timer off, OnOff = 1 'w' timer on, 2 falowanie (waveform)
    private short gMode;        // RVA Status 0x03
    /**
     * Both delays start at 0. The other fields default to 0, or to null for gName.
     */
    private short gTimeDelayOn = 0;
    private short gTimeDelayOff = 0;

    // Obiekt 0x04
    private short gTimeOn;
    private short gTimeOff;

}
