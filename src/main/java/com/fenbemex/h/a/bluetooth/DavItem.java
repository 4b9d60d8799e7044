/*
 * Turns one XML listing element into a file entry. Elements named "file" carry a byte size, any
 * other element a memory type, and both get a name, a permission string and a timestamp. isRemote
 * reports true only for elements named "folder".
 */
package com.fenbemex.h.a.bluetooth;

import android.text.TextUtils;

import com.fenbemex.fileinfo.FileInfoBase;
import com.fenbemex.http.RestUtil;

import java.util.concurrent.atomic.AtomicBoolean;

import org.w3c.dom.Element;

public class DavItem extends FileInfoBase
{
    private String nodeName;
    private long size;
    private String name;
    private String memType;
    private long modified;
    private String userPerm;
 
    public DavItem()
    {
    }
 
    public DavItem(Element element)
    {
        nodeName = element.getNodeName();
 
        name = element.getAttribute("name");
 
        if (nodeName.equals("file"))
        {
            // A "file" element without a parseable numeric size attribute makes Long.parseLong
            // throw NumberFormatException out of the constructor.
            size = Long.parseLong(element.getAttribute("size"));
        }
        else
        {
            memType = element.getAttribute("mem-type");
        }
 
        // Falls back from modified to created to accessed and keeps the first non-empty attribute;
        // if all three are empty, the empty string goes to the parser.
        String date = element.getAttribute("modified");
        if (TextUtils.isEmpty(date))
        {
            date = element.getAttribute("created");
 
            if (TextUtils.isEmpty(date))
            {
                date = element.getAttribute("accessed");
            }
        }
 
        modified = RestUtil.parseDate(date, ObexState.timestampFormat);
        userPerm = element.getAttribute("user-perm");
 
        // A missing or empty user-perm attribute becomes "R".
        if (TextUtils.isEmpty(userPerm))
        {
            userPerm = "R";
        }
    }
 
    @Override
    public String getQuery()
    {
        return null;
    }
 
    @Override
    public String getName()
    {
        return name;
    }
 
    @Override
    public boolean isRemote()
    {
        return nodeName.equals("folder");
    }
 
    @Override
    public long getSize()
    {
        return modified;
    }
 
    @Override
    public long getExtraSize()
    {
        return size;
    }
 
    @Override
    final public AtomicBoolean getBusy()
    {
        return null;
    }
 
    @Override
    public String getDescription()
    {
        return null;
    }
 
    @Override
    public String getSubtitle()
    {
        return "";
    }
 
    @Override
    public String getDetail()
    {
        return "";
    }
 
}
