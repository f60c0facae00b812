/*
 * Lays out two monospace text fields for raw X and Y data and a button that runs the calculation.
 * The fields write straight into xText and yText. Pressing the button passes those values, the fit
 * settings and every output state to runCalculation, which parses the text and fills in error,
 * stats, fit result and data lists.
 */
package cn.altevel.ui.statistics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.altevel.service.LocalizationManager
import cn.altevel.service.StatisticsEngine

/**
 * Only xText and yText are edited here. fitType, degreeText and windowText are passed through to
 * runCalculation but not edited in this column, and the output states are never read in it.
 */
@Composable
fun StatisticsInputColumn(
    manager: LocalizationManager,
    xText: MutableState<String>,
    yText: MutableState<String>,
    error: MutableState<String>,
    statsX: MutableState<StatisticsEngine.DatasetStats?>,
    statsY: MutableState<StatisticsEngine.DatasetStats?>,
    fitResult: MutableState<StatisticsEngine.FitResult?>,
    dataXs: MutableState<List<Double>>,
    dataYs: MutableState<List<Double>>,
    fitType: MutableState<StatisticsEngine.FitType>,
    degreeText: MutableState<String>,
    windowText: MutableState<String>
) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Text(manager.t("DataX"), fontWeight = FontWeight.Bold)
        // Each keystroke only replaces xText, so the text is parsed when the button is pressed
        // rather than while typing.
        OutlinedTextField(value = xText.value, onValueChange = { xText.value = it }, modifier = Modifier.fillMaxWidth(), textStyle = LocalTextStyle.current.copy(fontFamily = FontFamily.Monospace), label = xLabel(manager))
        Text(manager.t("DataY"), fontWeight = FontWeight.Bold)
        OutlinedTextField(value = yText.value, onValueChange = { yText.value = it }, modifier = Modifier.fillMaxWidth(), textStyle = LocalTextStyle.current.copy(fontFamily = FontFamily.Monospace), label = yLabel(manager))
        Button(onClick = {
            runCalculation(manager, xText, yText, error, statsX, statsY, fitResult, dataXs, dataYs, fitType, degreeText, windowText)
        }, modifier = Modifier.fillMaxWidth()) { calculateLabel(manager) }
    }
}
