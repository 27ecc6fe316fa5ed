/*
 * Parses a JSON string with a sign, a cover URL and an imgs array into fields that the getters
 * expose. The string constructor parses at once, while the no-arg constructor leaves every field
 * null until parseStrMediaInfo is called. Subclasses override parseStrMediaInfo, call this version
 * first and read their own extra keys from the JSONObject it returns.
 */
package com.alnolor.sdk.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 媒体类型
 *
 * @普通视频json格式
 * {
 * "sign": "",
 * "cover": "",
 * "imgs": [
 * ""
 * ]
 * }
 */
public class MediaInfoEntity implements Serializable {
    private String sign;//标识id
    private String coverUrl;
    private List<String> imgUrls;//缩略图地址
    public MediaInfoEntity() {
    }

    public MediaInfoEntity(String strMediaInfo) {
        parseStrMediaInfo(strMediaInfo);
    }

    private String checkUrl(String s) {
        if (s == null)
            return s;
        if (s.contains("?") && s.contains(":")) {
            if (!s.contains("http"))
                s = "http://".concat(s);
        }
        return s;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    /**
     * Stays null until a parse finds the "imgs" key, and hands out the stored list itself.
     */
    public List<String> getImgUrls() {
        return imgUrls;
    }

    public String getSign() {
        return sign;
    }

    /*************************************************/
    /*****解析log信息json格式说明******

     "cover": "",
     "imgs": [
     ""
     ]

     */

    /*************************************************/
    public JSONObject parseStrMediaInfo(String strMediaInfo) {
        JSONObject mediaInfo = null;
        try {
            // Input that is null or has no '{' skips parsing and returns null, leaving the current
            // fields unchanged.
            if (strMediaInfo != null && strMediaInfo.contains("{")) {
                JSONObject json = new JSONObject(strMediaInfo);
                mediaInfo = json;
                try {
                    // optString yields "" for a missing key, so after a parse sign and cover are
                    // empty strings, not null.
                    setSign(json.optString("sign"));
                    setCoverUrl(checkUrl(json.optString("cover")));//设置封面url
                    //缩略图
                    if (json.has("imgs")) {
                        // imgUrls is replaced only when "imgs" is present; a value that is not an
                        // array or is empty still sets an empty list.
                        List<String> arrImgs = new ArrayList<>();
                        JSONArray jsonMediaArray = json.optJSONArray("imgs");
                        if (jsonMediaArray != null && jsonMediaArray.length() > 0) {
                            for (int j = 0; j < jsonMediaArray.length(); j++) {
                                // If getString throws, the inner catch skips setImgUrls, so
                                // imgUrls keeps its earlier value while sign and cover are already
                                // set.
                                arrImgs.add(checkUrl(jsonMediaArray.getString(j)));
                            }
                        }
                        setImgUrls(arrImgs);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns the parsed object even when reading its fields failed; null means the input was
        // null, had no '{', or was not valid JSON.
        return mediaInfo;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public void setImgUrls(List<String> imgUrls) {
        this.imgUrls = imgUrls;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    @Override
    public String toString() {
        return "MediaInfo{" +
                "cover='" + coverUrl + '\'' +
                " , imgs=" + imgUrls +
                '}';
    }
}
