package com.splunk.commons.example;

import com.splunk.commons.InMemoryMetadataCatalog;
import com.splunk.commons.SplConverter;
import com.splunk.commons.ast.SplParseResult;

/**
 * Converts the SPL2 query given on the command line to SPL1 against a small in-memory catalog
 * and prints the SPL1 and its JSON AST.
 */
public final class Spl2ToSpl1Example {
  private static final String DATASETS =
      "[{\"module\":\"\",\"name\":\"main\",\"kind\":\"index\",\"owner\":\"admin\"},"
          + " {\"module\":\"\",\"name\":\"users\",\"kind\":\"lookup\",\"owner\":\"admin\"}]";

  private Spl2ToSpl1Example() {}

  public static void main(String[] args) {
    InMemoryMetadataCatalog catalog = new InMemoryMetadataCatalog();
    catalog.getDatasetResolver().loadDatasets(DATASETS);

    SplParseResult result = SplConverter.toSPLV1(String.join(" ", args), catalog);
    SplParseResult.Execution execution = result.getOnlyExecution();
    System.out.println(execution.getCompiledV1Spl());
    System.out.println(execution.getSplV1Json().getJSONObject("ast").toString(2));
  }
}
