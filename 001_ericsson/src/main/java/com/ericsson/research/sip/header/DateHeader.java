/*
 * Holds the fields of a Date header separately and prints them as "Wkday, DD Month YYYY HH:MM:SS
 * GMT". The weekday and month are strings written as given. The numbers get leading zeros but are
 * not checked against calendar ranges. clone copies all seven fields and the parameters.
 */
package com.ericsson.research.sip.header;

/**
 * Represents Date header.
 * 
 * Ex: Date: Mon, 08 Nov 2003 14:38:16 GMT
 * 
 */

public class DateHeader extends Header
{

    /**
     * Written verbatim before the comma; nothing here ties it to the date fields.
     */
    private String wkday;

    private int day;

    private String month;

    private int year;

    private int hour;

    private int minute;

    private int second;

    /**
     * Constructor
     */
    public DateHeader()
    {
    }

    /**
     * Constructs a date header from pieces.
     */
    public DateHeader(final String wkday, final int day, final String month, final int year, final int hour, final int minute, final int second)
    {
        this.setWkday(wkday);
        this.setDay(day);
        this.setMonth(month);
        this.setYear(year);
        this.setHour(hour);
        this.setMinute(minute);
        this.setSecond(second);
    }

    /**
     * Creates a copy of the header.
     */
    public Header clone()
    {
        final DateHeader out = new DateHeader();

        out.setWkday(this.getWkday());
        out.setDay(this.getDay());
        out.setMonth(this.getMonth());
        out.setYear(this.getYear());
        out.setHour(this.getHour());
        out.setMinute(this.getMinute());
        out.setSecond(this.getSecond());

        out.copyParameters(this);

        return out;
    }

    /**
     * The name of this header.
     */
    public String getName()
    {
        return "Date";
    }

    /**
     * Prints this header.
     */
    public void printValue(final StringBuffer sb)
    {
        sb.append(this.getWkday());
        sb.append(",");
        sb.append(" ");
        // Day, hour, minute and second are padded to two digits, so day 8 prints as 08 and 14
        // prints unchanged.
        sb.append(this.getDay() < 10 ? "0" : "");
        sb.append(this.getDay());
        sb.append(" ");
        sb.append(this.getMonth());
        sb.append(" ");
        // These three tests add one zero for each power of ten the year is below. Year 5 gets
        // three and prints 0005, 99 gets two and prints 0099, and 2003 gets none.
        sb.append(this.getYear() < 10 ? "0" : "");
        sb.append(this.getYear() < 100 ? "0" : "");
        sb.append(this.getYear() < 1000 ? "0" : "");
        sb.append(this.getYear());
        sb.append(" ");
        sb.append(this.getHour() < 10 ? "0" : "");
        sb.append(this.getHour());
        sb.append(":");
        sb.append(this.getMinute() < 10 ? "0" : "");
        sb.append(this.getMinute());
        sb.append(":");
        sb.append(this.getSecond() < 10 ? "0" : "");
        sb.append(this.getSecond());
        sb.append(" ");
        // The zone is always the literal GMT and no conversion is done, so the stored fields must
        // already be in that zone.
        sb.append("GMT");
    }

    public String getWkday()
    {
        return this.wkday;
    }

    public void setWkday(final String wkday)
    {
        this.wkday = wkday;
    }

    public int getDay()
    {
        return this.day;
    }

    public void setDay(final int day)
    {
        this.day = day;
    }

    public String getMonth()
    {
        return this.month;
    }

    public void setMonth(final String month)
    {
        this.month = month;
    }

    public int getYear()
    {
        return this.year;
    }

    public void setYear(final int year)
    {
        this.year = year;
    }

    public int getHour()
    {
        return this.hour;
    }

    public void setHour(final int hour)
    {
        this.hour = hour;
    }

    public int getMinute()
    {
        return this.minute;
    }

    public void setMinute(final int minute)
    {
        this.minute = minute;
    }

    public int getSecond()
    {
        return this.second;
    }

    public void setSecond(final int second)
    {
        this.second = second;
    }

}
