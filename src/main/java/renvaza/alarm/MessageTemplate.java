/*
 * Holds alarm message text with embedded tags and fills them in for an alarm. Tags are found once
 * at construction; render copies the text between them and puts each tag's formatted value in its
 * place.
 */
package renvaza.alarm;

import java.util.Vector;

/**
 * stores the template for an alarm message and affiliated tags
 */
public class MessageTemplate {
  private String text;
  private Alarm context;
  private Vector tags = new Vector();

  public MessageTemplate(String text, Alarm context) {
    this.text = text;
    this.context = context;
    parseTags();
  }

  public String render(boolean currentValue) {
    if (tags.size() == 0)
      return text;

    StringBuffer buffer = new  StringBuffer();
    int currentPos = 0;
    for (int i = 0; i < tags.size(); i++) {
      AlarmFieldSpec tag = (AlarmFieldSpec)tags.get(i);
      buffer.append(text.substring(currentPos, tag.getPosition()));
      buffer.append(tag.format(context, currentValue));
      // Tags were collected in rising position order, so each copy resumes where the previous tag
      // ended; the text after the last tag is added once.
      currentPos = tag.getPosition() + tag.getLength();
      if (i == tags.size() - 1)
        buffer.append(text.substring(currentPos));
    }

    return buffer.toString();
  }

  /**
   * collects the tags contained in the text
   */
  private void parseTags() {
    int nextTagIndex = 0;
    while ((nextTagIndex = text.indexOf('<', nextTagIndex)) >= 0) {
      int tagEndIndex = text.indexOf('>', nextTagIndex);
      // An unclosed '<' ends the scan; tags that AlarmFieldSpec rejects stay in the text
      // unchanged.
      if (tagEndIndex > nextTagIndex) {
        String tagStr = text.substring(nextTagIndex, tagEndIndex + 1);
        if (AlarmFieldSpec.isValid(tagStr)) {
          AlarmFieldSpec tag = new AlarmFieldSpec(nextTagIndex, tagStr);
          tags.add(tag);
        }
        nextTagIndex = tagEndIndex + 1;
      }
      else
        break;
    }
  }
}
