package tt.butterfly.amicus;

public class AmicusErrorCode {
    byte rawValue;

    public AmicusErrorCode(byte v)
    {
        rawValue = v;
    }

    public AmicusErrorCode(AmicusErrorCodeValues v)
    {
        rawValue = v.getValue();
    }

    public boolean ok()
    {
        // Two codes count as success, ok and ok_old; any other byte, known or not, is a failure.
        return (rawValue == AmicusErrorCodeValues.ok.getValue() || rawValue == AmicusErrorCodeValues.ok_old.getValue());
    }

    public String description() {
        // Prints the byte as two hex digits, e.g. 0x05 or 0xF0.
        return "0x"+String.format("%02X",rawValue);
    }
}
