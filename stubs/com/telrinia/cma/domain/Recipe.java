// Stand-in for the campaign management application (the host program that calls CSL's optimizer): called members only.
package com.telrinia.cma.domain;

public class Recipe {
}
