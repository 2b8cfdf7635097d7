/*
 * Hands a DownloadResult and the stored AudioItem to Radio80081 through access$3100. On error the
 * html text is kept in lastBadHtml only when the code is -3 or -1; other codes change nothing.
 */
package com.mivorio.dev396765.app375028;

final class Radio80081_StreamInfoListener implements TrackLoader.LoadListener
{
    final Radio80081 radio;
    final AudioItem item;
    
    Radio80081_StreamInfoListener(Radio80081 outer,  AudioItem audioitem)
    {
        radio = outer;
        item = audioitem;
    }
    
    @Override
    public final void onResult(DownloadResult result)
    {
        Radio80081.access$3100(radio, item, result);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        if (errorCode == -3 || errorCode == -1)
        {
            radio.lastBadHtml = html;
        }
    }
}
