package cn.zensaro.common.log;

import cn.jiguang.api.BaseLogger;

public final class SdkLogger extends BaseLogger {

	private static final char[] KEY = {121, 10, 9, 31, 1};

	/**
	 * 日志打印的Tag, SDK打印的Log需要带上SDK的Tag，SDK的Log使用getCommonTag获取tag字符串
	 */
	private static final String tag = decode("");

	@Override
	public final String getCommonTag() {
		return tag;
	}

	// XOR-decodes an obfuscated string literal with a five-char rolling key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] ^= KEY[i % KEY.length];
		}
		return new String(chars).intern();
	}
}
