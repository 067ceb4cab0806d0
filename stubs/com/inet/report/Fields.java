// Stand-in for i-net Clear Reports (com.inet.report.Fields): the prompt and formula fields of a report.
package com.inet.report;

import java.util.ArrayList;
import java.util.List;

/** The report's prompts (in design order); adds formula fields. */
public class Fields {
  final List<PromptField> prompts = new ArrayList<>();

  Fields() {
  }

  public int getPromptFieldsCount() { return prompts.size(); }
  public PromptField getPromptField(int index) { return prompts.get(index); }

  /** Adds a formula field (value type 11, formula type 0); the syntax is not used. */
  public FormulaField addFormulaField(String name, String formula, int syntax) {
    return new FormulaField(name, formula, 11);
  }

  PromptField findPrompt(String name) {
    for (PromptField p : prompts) {
      if (p.getName().equalsIgnoreCase(name)) {
        return p;
      }
    }
    return null;
  }
}
