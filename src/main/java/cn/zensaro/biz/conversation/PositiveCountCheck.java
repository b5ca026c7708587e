/*
 * Bolts continuation that turns the preceding task's Integer count into a Boolean that is true
 * only when the count is above zero, logging the comparison first. ConversationStore chains it
 * after ContinuationCounter to decide whether a conversation row exists.
 */
package cn.zensaro.biz.conversation;

import bolts.Continuation;
import bolts.Task;
import cn.zensaro.common.log.Logger;

final class PositiveCountCheck implements Continuation
{
	private static final String[] strings;

	@Override
	public Object then(Task task) throws Exception
	{
		Logger.debug(strings[1], strings[0] + (0 < ((Integer) task.getResult()).intValue()));
		// A null result throws on unboxing. Example: count 0 gives false, count 3 gives true.
		return Boolean.valueOf(0 < ((Integer) task.getResult()).intValue());
	}

	static
	{
		String[] decoded = new String[2];
		decoded[0] = decode("");
		decoded[1] = decode("");
		strings = decoded;
	}

	// 逐字符按位置异或还原字符串
	private static String decode(String encoded)
	{
		char[] buffer = encoded.toCharArray();
		int index = 0;
		while (index < buffer.length)
		{
			int key;
			switch (index % 5)
			{
				case 0:
					key = 52;
					break;
				case 1:
					key = 28;
					break;
				case 2:
					key = 53;
					break;
				case 3:
					key = 23;
					break;
				default:
					key = 106;
					break;
			}
			buffer[index] = (char) (buffer[index] ^ key);
			index++;
		}
		return new String(buffer).intern();
	}
}
