/*
 * Renders a text button that, when clicked, passes all of the statistics screen's state to
 * saveCurrentData so the current data gets saved under the pending name.
 */
package cn.altevel.ui.statistics

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.altevel.service.LocalizationManager
import cn.altevel.service.StatData
import cn.altevel.service.StatisticsEngine

/**
 * All fourteen parameters are forwarded to saveCurrentData unchanged and in the same order. Apart
 * from passing manager to OverwriteButtonLabel, the button reads none of them itself.
 */
@Composable fun OverwriteButton(
    manager: LocalizationManager,
    context: Context,
    dataName: MutableState<String>,
    saveMessage: MutableState<String>,
    savedData: MutableState<List<StatData>>,
    pendingPlanName: MutableState<String?>,
    xText: MutableState<String>,
    yText: MutableState<String>,
    fitType: MutableState<StatisticsEngine.FitType>,
    degreeText: MutableState<String>,
    windowText: MutableState<String>,
    currentDataName: MutableState<String?>,
    loadedBuiltin: MutableState<Boolean>,
    showSaveDialog: MutableState<Boolean>
) {
    // pendingPlanName already holds the taken name, so saveCurrentData now saves over it.
    TextButton(onClick = {
        saveCurrentData(manager, context, dataName, saveMessage, savedData, pendingPlanName, xText, yText, fitType, degreeText, windowText, currentDataName, loadedBuiltin, showSaveDialog)
    }) { OverwriteButtonLabel(manager) }
}
