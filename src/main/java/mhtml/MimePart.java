package mhtml;

import java.io.File;

/**
 * MIME标准规定每个信件都有一个正文Body。而由Mime多部分类型声明的信件，会有多个正文Body
 * 每个Body都由由头部和正文构成 可以递归地理解为由多部分组成
 */
public final class MimePart {
    /**
     * Set by PartWriter.save; contentType and charset are filled in afterwards by MhtmlParser.
     */
    public File file;
    public String contentType;          //内容类型 Content-Type
    public String charset;
}
