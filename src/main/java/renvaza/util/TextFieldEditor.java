package renvaza.util;

import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import renvaza.VisuVariable;
import renvaza.RenvaZa;

/**
 * The one-line inline editor, sibling of CommitTextArea: Enter, or a press outside the editor
 * (commitEdit), checks the text against min and max, converts it to the variable's type, undoes
 * the scaling and writes it; Escape closes the editor without writing. Like
 * CommitTextArea, it accepts any characters: the variable's validate decides.
 */
public class TextFieldEditor extends TextField {
  private RenvaZa visu;
  private String varName;
  private String minValue;
  private String maxValue;
  private VisuVariable processor;
  private ValueScaling filter;

  public TextFieldEditor(String text, int columns, boolean numeric_, RenvaZa visu_, String varName_, String min_, String max_, VisuVariable processor_, boolean hidden, ValueScaling filter_) {
    super(text, columns);
    visu = visu_;
    varName = varName_;
    minValue = min_;
    maxValue = max_;
    processor = processor_;
    filter = filter_;
    if (hidden)
      setEchoChar('*');

    addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        commitEdit();
      }
    });
    addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        // Escape closes the editors and writes nothing.
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
          visu.closeEditors();
      }
    });
  }

  /**
   * Writes the text when it is valid; an invalid text keeps the editor open.
   */
  public void commitEdit() {
    String txt = getText();

    // Nothing is converted or written until validate accepts the text. The editor stays open.
    if (!processor.validate(txt, minValue, maxValue, null, RenvaZa.isUseCustomFormats()))
      return;

    int type = processor.getType();
    if (type == 8) {
      // RenvaZa shows string values escaped in this field
      txt = StringUtil.unescapeText(txt);
    }
    else if (type == 10) {
      // The shown enum text becomes its key. A null result closes the editor without writing.
      txt = processor.findEnumKey(txt);
    }
    else if (type == 18) {
      // With custom formats, the text is first brought from the configured pattern to the form
      // parseDate reads.
      if (RenvaZa.isUseCustomFormats())
        txt = TextProcessor.parseWithPattern(txt, RenvaZa.getDateFormat(), type);
      txt = processor.parseDate(txt);
    }
    else if (type == 19) {
      if (RenvaZa.isUseCustomFormats())
        txt = TextProcessor.parseWithPattern(txt, RenvaZa.getTimeFormat(), type);
      txt = processor.parseTimeOfDay(txt);
    }
    else if (type == 20) {
      if (RenvaZa.isUseCustomFormats())
        txt = TextProcessor.parseWithPattern(txt, RenvaZa.getDateTimeFormat(), type);
      txt = processor.parseDateTime(txt);
    }
    else if (type == 7) {
      // Type 7 is read with the time pattern, the same as type 19.
      if (RenvaZa.isUseCustomFormats())
        txt = TextProcessor.parseWithPattern(txt, RenvaZa.getTimeFormat(), type);
      txt = processor.parseDuration(txt);
    }
    else if (type == 0) {
      // Only exactly "true" writes "1". "TRUE", "1" and anything else write "0".
      txt = txt.equals("true") ? "1" : "0";
    }

    // Scaling is undone only for numeric types with a scaling, never for type 8 and never for a
    // null conversion.
    if (type != 8 && filter != null && txt != null && filter.hasScaling() && filter.isNumericType(type))
      txt = filter.toRaw(txt);

    // Editors close before the write is queued, and also when the conversion gave null.
    visu.closeEditors();
    if (txt != null)
      visu.getCore().enqueueWrite(varName, txt, false, true);
  }
}
