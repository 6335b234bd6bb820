/*
 * Login result and PTZ callbacks; DVRPlayer receives them by storing itself in
 * JWebEyeParm.webeyeService.
 */
package com.obvito.libwebeye;

public interface JWebEyeInterface
{
    public void loginOK(JWebEyeParm curParam);
    public void loginOK(int channel_id);
    public void ptzDisconnect(int type);

    public void loginFail(JWebEyeParm curParam, int error);
}
