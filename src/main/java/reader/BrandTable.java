/*
 * Maps issuer strings to card brand names through a fixed two-column table, where each row pairs a
 * key string with a brand.
 */
package reader;

public class BrandTable {

    /**
     * Only the characters at even indexes of each key take part in matching; the odd-indexed
     * characters are skipped.
     */
    public String[][] brandTable = {

            {"A205090302040705034211051806", "Mastercard"},
            {"A807090504060201033817091504", "Visa"},
            {"A5060908070501343236031201150427", "UnionPay"},
            {"A5030201050608373432061609180419", "UnionPay"},
            {"A5030609080402617275081705130212", "TBA"},
            {"A809060504020507685918091601", "JCB"},
            {"A205080503060704023529061204", "Visa"},
            {"A205040806020001043725082603", "Visa"},
            {"A506020405030204053282051205", "Visa"},
            {"A504080502010407084593969294", "Mastercard"},
            {"A204050207050806034234056301", "Mastercard"},
            {"A201050806030408094564010205", "Mastercard"},
            {"A204050204080503025405060817", "Mastercard"},
            {"A205080405060231353805140619", "UnionPay"},
            {"A2050804050602313538051406190531", "UnionPay"},
            {"A3050609080102353437081906130265", "UnionPay"},
            {"A50302040506090725520214", "American Express" },
            {"A6030201050809687475011203150637", "TBA"},
            {"A5060302050608677174051603120154", "TBA"},


    };

    // Get the brand table of the bank card
    public String[][] getBrandTable() {
        return brandTable;
    }

    // Query the brand of the bank card according to the specified issue ID
    public String lookupBrand(String issue) {
        String tmp;
        for(String[] ss: brandTable) {
            tmp = "";
            for(int i = 0; i < ss[0].length(); i+=2) {
                tmp += ss[0].charAt(i);
            }
            if(tmp.length() > 10 &&  tmp.substring(0, 10).compareTo(issue) == 0){
                return ss[1];	//找到
            }
        }
        return ""; //没有找到
    }


}
