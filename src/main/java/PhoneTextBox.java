import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A TextBox subclass for telephone number input that strips
 * characters other than digits, parentheses, '-', '+' and spaces
 * from the entered value.
 */
public final class PhoneTextBox extends TextBox {

  public FormItem owner;

  public PhoneTextBox(String title, String text, int maxSize, int constraints, FormItem owner) {
    super(title, text, maxSize, constraints);

    this.owner = owner;
  }

  /**
   * Filtering applies only when the constraints are exactly TextField.PHONENUMBER. With any
   * modifier flag, the raw text is returned. For example, "+1 (555) x12" becomes "+1 (555) 12".
   */
  public final String getString() {
    String text = super.getString();
    int constraints = getConstraints();

    if (text == null || text.length() == 0 || constraints != TextField.PHONENUMBER) {
      return text;
    }

    StringBuffer buffer = new StringBuffer(text);

    for (int i = 0; i < buffer.length(); ) {
      char c;

      if (!Character.isDigit(c = buffer.charAt(i)) && c != '(' && c != ')' && c != '-' && c != '+' && c != ' ') {
        // i is not advanced after a deletion, because the next character has moved into slot i.
        buffer.deleteCharAt(i);
      } else {
        i++;
      }
    }

    return buffer.toString();
  }
}
