/*
 * Checks that LogWriter.digestSql turns SQL text into a shape with its literal values masked, by
 * comparing its output to fixed expected strings. Each test feeds one statement and asserts the
 * exact result, so spacing and case in the expected strings must match what digestSql gives back.
 * Across the cases, quoted strings and bare numbers become ?, a parenthesised IN list of quoted
 * values becomes a single (?), and identifiers, column-to-column comparisons and an existing ?
 * stay unchanged.
 */
package com.milavel.cistern;

import junit.framework.TestCase;

public class RegularExpressionTest extends TestCase {

  /**
   * The name is passed to the JUnit 3 TestCase constructor, which uses it to choose the test
   * method to run when the class is built by name.
   */
  public RegularExpressionTest(String name) {
    super(name);
  }

  /**
   * Shows that digestSql masks both quoted and numeric values in one WHERE clause: 'abc' becomes
   * ?, 454 becomes ? even with no spaces around =, and the two-item list ('sdf', 'sd') becomes
   * (?).
   */
  public void testReplaceFieldValuesInSqlStatement() throws Exception {
    String statement = "select * from xwalk.junction where neighborhood_id_digest = 'abc' and junction_key=454 and blah in ('sdf', 'sd')";
    String digestedStatement = LogWriter.digestSql(statement);
    String expected = "select * from xwalk.junction where neighborhood_id_digest = ? and junction_key=? and blah in (?)";
    assertEquals(expected, digestedStatement);
  }

  /**
   * Shows that masking covers the select list as well as the WHERE clause: 4, 4, 'hello' becomes
   * ?, ?, ? with the commas and spacing kept, and x='world' and y = 7 keep their own spacing
   * around =.
   */
  public void testReplaceFieldValuesInSqlInsertStatement() throws Exception {
    String statement = "insert into blah select 4, 4, 'hello' from dual where x='world' and y = 7";
    String digestedStatement = LogWriter.digestSql(statement);
    String expected = "insert into blah select ?, ?, ? from dual where x=? and y = ?";
    assertEquals(expected, digestedStatement);
  }

  /**
   * Shows the negative case: a statement with no literals must come back unchanged, so the digits
   * inside names are not masked. Table aliases and the a.x = b.x join must not be masked either.
   */
  public void testNonVariable() throws Exception {
    String statement = "select * from feature.nyoff_headnote_content a, feature.nyoff_case_info b where a.originating_doc_id = b.originating_doc_id";
    String digestedStatement = LogWriter.digestSql(statement);
    String expected = "select * from feature.nyoff_headnote_content a, feature.nyoff_case_info b where a.originating_doc_id = b.originating_doc_id";
    assertEquals(expected, digestedStatement);
  }

  /**
   * Shows that a long IN list still becomes one (?) no matter how many quoted values it holds or
   * whether they repeat. The comparison column = otherColumn stays as written while numeric = 14
   * becomes ?.
   */
  public void testLargeStatement() throws Exception {
    String statement = "select * from xwalk.address_index where numeric = 14 and column = otherColumn and neighborhood_id_digest = '5d82e4-6475-c0d4-3aac-0c22c3e4b02487' and ladder_digest in ('a01035-c8ee-c00c-c145-ca577ba66e0109','bd156a-c746-071c-af9b-9f2964f3b22bb5','8af483-a2ad-b328-2286-3ded2cd5b9b749','485935-e380-8e5c-439b-ae7c2856d03861','cc871f-2910-a353-f24e-0f9b7e9d29819f','2b54ca-be2c-7d0c-2520-90a03b09bbd8d3','0f4ff0-c3fd-a08f-1f88-1aaefe4c8f1c5d','744185-deca-8ce9-4642-6b881403c9ce10','200bb1-b8a5-4b28-e113-d7a5c545eba37a','1bea77-ea2f-3e6f-0931-12c6a974d5ea7e','be91b3-fced-810e-0154-ac603ad7371e51','c9a693-cb8a-6b54-7515-d85ce0d9366dde','f9247b-3598-0c98-63d3-f952f6e11c4c9b','cc871f-2910-a353-f24e-0f9b7e9d29819f','53c7cc-9daa-df52-472e-c921f71660b532','8bc9bd-cb46-e375-f88b-489e1cc7297262','27bffa-99e4-4119-5117-485845afda4c7d','90ae4c-4889-d64d-d4cd-c81cd4a75f8ce5','7be5f9-c144-7aa8-ae6b-f9a396ca433b1f','a01035-c8ee-c00c-c145-ca577ba66e0109','8b2e34-ad28-07ae-cfc8-bff5899653abcd','cb2623-7267-360d-7475-7b435ad469d899','8ccef2-9869-1e1a-1713-d3e05fa26c42ee','a51458-9a66-d891-e444-127ed641ac4660','439f19-b05c-d471-d3aa-e135a87fc35df2','0dcc72-3766-de3a-e421-e4a3a1e44f1e5e','672652-c846-4b96-4858-051eb4e30f09f6','5dcffe-cfb1-ab4c-ab7c-1cd13fbb627621','3cd28a-e3c5-677a-3533-88cafe7a59bb28','e0c22f-731b-1a85-9d62-69edcf38858677','d6c3fe-6b9a-193c-782b-e3c16c29d1fa0c','c24e4b-d798-7cdd-50bd-5f2e675c781199','e54812-e6dc-5ff9-d3e6-23e8902f5ebfb3','3d8f4b-1533-fa5d-c454-7e68c8f756b735','083cb1-aa59-7013-7a4b-19ae27a89b4c04','cbd29c-db63-684e-398b-0e0af7eae4325b','860124-e5e1-027c-f8a2-13cf7ba2fe82a7','c9695a-ea0a-8654-03cd-9954f35d6d2293','c75640-b014-9b58-0a70-a9d5d987d38e7f','a01035-c8ee-c00c-c145-ca577ba66e0109','56eaf2-cfa1-4b69-1d35-2bd7d24b610610','7be5f9-c144-7aa8-ae6b-f9a396ca433b1f','a51458-9a66-d891-e444-127ed641ac4660','5888fc-8d5c-9990-2f04-aa74d22bf76b25','ef469d-aad2-4866-a8df-ebef8c7ac06396','1becc6-fecc-861a-ad40-4e1a6f7fb77d04','a0328c-2837-658b-8946-dfd9ef1c5453c4','cc871f-2910-a353-f24e-0f9b7e9d29819f','1bd7d3-8e89-5479-8358-19233ba5abce31','ccf761-4b13-4c10-78d2-2685f212386432','abfc0f-0243-8a12-c256-c43262684d1822','984284-148a-e94b-df75-1136abca751934','07d98a-7f21-7777-79f0-cc328d4ac93831','27bffa-99e4-4119-5117-485845afda4c7d','7a78bc-fd3f-04ad-6dcf-357b1bfb763621','7a1822-c7f7-fc79-a121-4995f9cae927a0','b5de17-6642-6e91-ef1e-2a620614e1adcf','ca2e11-b1b0-970c-72ec-2b344fb7f0d3e3','66a57f-6151-e430-0f34-cc64fe36e037e6','098329-dd44-a611-da30-16b91e6826f7b0','f46485-f3d2-6455-984c-7412e972dbc432','015124-4446-341c-839c-be31c8f483d7f2','c2b181-6ffd-e168-cfa1-33cb025c363bcf','9bbe27-a910-2b62-eee1-e10a495a148665','e0c22f-731b-1a85-9d62-69edcf38858677','6b2601-73eb-fce1-7309-ebfc793098e23a','a924fd-f21a-6b40-9eea-3ef06828ed2de1','3ab4ae-d86e-c30f-1b40-9cae5ab8d125a1','66a57f-6151-e430-0f34-cc64fe36e037e6','e0c22f-731b-1a85-9d62-69edcf38858677','cc871f-2910-a353-f24e-0f9b7e9d29819f','dfcb90-849a-b82c-5ade-2d5cdfb94c4c29','c75640-b014-9b58-0a70-a9d5d987d38e7f','0f4ff0-c3fd-a08f-1f88-1aaefe4c8f1c5d','4ab959-70f3-400e-bf7d-5d0cd5080e7c4d','3cd28a-e3c5-677a-3533-88cafe7a59bb28','a8e06a-02aa-bd0d-c0c6-e5f55e6756b514','ce4819-4aed-7658-5d86-fdb364a8e7a5a4','745ea6-3410-2c15-ce5c-8637bdc249b771','51a572-eebb-43c2-5b6d-12b3359af2c84d','8c6a4c-974c-20f9-516e-86ba5c51de63e8','2d145f-7410-9649-aeca-15f1229d9d6a9e','361202-4d78-e6c7-e231-1eb6c9c1d81a67','8c6a4c-974c-20f9-516e-86ba5c51de63e8','c2b181-6ffd-e168-cfa1-33cb025c363bcf','2d145f-7410-9649-aeca-15f1229d9d6a9e','16d7cc-55ee-8258-91f7-63da1f459116ca','cfd2ff-0065-d484-7145-dbd3e76fcb4eaf','b7687a-cd6e-4ff0-57a0-e624ff5ff6d2d1','9b2204-b32b-4daa-8a9f-08d94a6a34557b','c2daf5-ce64-f0eb-af59-a3fec77a1897e4','0cd4a8-b5f1-6f83-a43d-5d413d4f8dd043','447333-d829-ca1a-21ad-21cc43a5085ce5','747699-aa2c-6969-7556-1d17a203071d9b','ef469d-aad2-4866-a8df-ebef8c7ac06396','32af5f-54e0-b0fa-1b95-a720bff06b9154','5888fc-8d5c-9990-2f04-aa74d22bf76b25','5dcffe-cfb1-ab4c-ab7c-1cd13fbb627621','747699-aa2c-6969-7556-1d17a203071d9b','27bffa-99e4-4119-5117-485845afda4c7d','e2f522-5df1-2fcf-999f-fa65b3ff613d30')";
    String digestedStatement = LogWriter.digestSql(statement);
    String expected = "select * from xwalk.address_index where numeric = ? and column = otherColumn and neighborhood_id_digest = ? and ladder_digest in (?)";
    assertEquals(expected, digestedStatement);
  }


  /**
   * Shows that in a VALUES list only the quoted value is masked. The call EMPTY_BLOB() and the
   * existing ? placeholder pass through, so the result has two ? side by side.
   */
  public void testInsertStatement() throws Exception {
    String statement = "insert into scheme.content (compressed_content_image,modification_date,neighborhood_id_digest) values (EMPTY_BLOB(),?,'5d82e4-6475-c0d4-3aac-0c22c3e4b02487')";
    String digestedStatement = LogWriter.digestSql(statement);
    String expected = "insert into scheme.content (compressed_content_image,modification_date,neighborhood_id_digest) values (EMPTY_BLOB(),?,?)";
    assertEquals(expected, digestedStatement);
  }
}
