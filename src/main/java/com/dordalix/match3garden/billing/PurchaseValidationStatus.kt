/*
 * Outcomes of consuming and validating a purchase, passed on as their string values.
 */
package com.dordalix.match3garden.billing

enum class PurchaseValidationStatus(val value: String) {
    Error("Error"),
    Failed("Failed"),
    Success("Success"),
    Test("Test");
}
