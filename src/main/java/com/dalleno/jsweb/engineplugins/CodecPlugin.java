/*
 * Digest helpers for scripts: each method passes the string to Commons Codec DigestUtils and
 * returns lowercase hex, e.g. 32 characters for md5Hex and 64 for sha256Hex.
 */
package com.dalleno.jsweb.engineplugins;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 摘要计算插件
 */
public class CodecPlugin {

    public String md5Hex(String content) {
        return DigestUtils.md5Hex(content);
    }

    public String sha1Hex(String content) {
        return DigestUtils.sha1Hex(content);
    }

    public String sha256Hex(String content) {
        return DigestUtils.sha256Hex(content);
    }

    public String sha384Hex(String content) {
        return DigestUtils.sha384Hex(content);
    }

    public String sha512Hex(String content) {
        return DigestUtils.sha512Hex(content);
    }

}
