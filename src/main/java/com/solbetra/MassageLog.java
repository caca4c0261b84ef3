/*
 * Pairs a timestamp with an entry type; MassageSession logs PAUSE and RESUME entries.
 */
package com.solbetra;

import java.io.Serializable;
import java.util.Date;

class MassageLog implements Serializable
{

    public Date date;
    public String type;

    public MassageLog(Date d, String t)
    {
        date = d;
        type = t;
    }

}
