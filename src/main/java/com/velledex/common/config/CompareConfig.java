package com.velledex.common.config;

/**
 * A crawl compare rule, selected by the sub-path of the crawled page.
 */
public class CompareConfig extends SubPathConfigAbstract {
  private static final long serialVersionUID = 1L;
}
