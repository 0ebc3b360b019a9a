/*
 * Runs MATLAB-style code through EmbeddedMatlabEngine and checks the events the run emits. The run
 * helper starts collecting before it calls engine.run, stops after Finished or Cancelled, and
 * wraps the list in Run, whose properties pick out output, errors, plots and the final workspace.
 * The tests cover the bundled examples, statements and formatting, plotting, where errors are
 * reported and how the workspace is rolled back, sandbox blocking, timeout, cancel, and session
 * reset. One engine serves every run inside a test, so variables carry from one run call to the
 * next.
 */
package com.gallabex.matlab.lab.engine

import com.gallabex.matlab.lab.ui.MATLAB_EXAMPLES
import com.gallabex.matlab.lab.ui.MatlabLabViewModel
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Runs code through EmbeddedMatlabEngine's events, as the lab receives them. */
class EmbeddedMatlabEngineTest {
    /**
     * JUnit makes a new instance for each test, so each test method gets its own engine.
     */
    private val engine = EmbeddedMatlabEngine()

    private class Run(val events: List<EngineEvent>) {
        // Joins every Stdout chunk in order into one string.
        val stdout get() = events.filterIsInstance<EngineEvent.Stdout>().joinToString("") { it.text }
        val errors get() = events.filterIsInstance<EngineEvent.Stderr>()
        val plots get() = events.filterIsInstance<EngineEvent.PlotCreated>().map { it.plot }
        // Only the last WorkspaceChanged counts; if there is none, the list is empty.
        val variables get() = events.filterIsInstance<EngineEvent.WorkspaceChanged>().lastOrNull()?.variables.orEmpty()
        // Null when the run ended with Cancelled instead of Finished.
        val finished get() = events.last() as? EngineEvent.Finished
        // single throws if the name is missing or appears twice.
        fun variable(name: String) = variables.single { it.name == name }
    }

    private fun run(code: String, timeoutMillis: Long = 15_000, during: suspend (RunRequest) -> Unit = {}): Run = runBlocking {
        val request = RunRequest(code, timeoutMillis = timeoutMillis)
        // UNDISPATCHED starts the collector right away on this thread, so collection has already
        // begun when engine.run is called.
        val events = async(start = CoroutineStart.UNDISPATCHED) {
            engine.events.transformWhile {
                emit(it)
                // transformWhile emits the Finished or Cancelled event and then stops, so toList
                // completes with that event last.
                !(it is EngineEvent.Finished || it is EngineEvent.Cancelled)
            }.toList()
        }
        engine.run(request)
        // during starts only after engine.run was called, so a callback can, for example, cancel
        // the run after a delay.
        launch { during(request) }
        Run(events.await())
    }

    private fun example(title: String) = MATLAB_EXAMPLES.single { it.title == title }.code

    @Test
    fun everyExampleAndTheDefaultCodeRunWithMatlabResults() {
        // The code is the assertion's message, so a failing example shows its own source.
        for (code in MATLAB_EXAMPLES.map { it.code } + MatlabLabViewModel.DEFAULT_CODE) {
            assertEquals(code, true, run(code).finished?.success)
        }
        assertEquals("Hello World\n", run(example("Hello World 函数")).stdout)
        // Workspace values are strings, row by row, as they are displayed.
        assertEquals(listOf(listOf("5", "11"), listOf("11", "25")), run(example("矩阵计算")).variable("B").values)
        assertEquals(listOf(listOf("0"), listOf("2.5000")), run(example("求解线性方程")).variable("x").values)

        val complex = run(example("复数与星座图"))
        assertTrue(complex.stdout, complex.stdout.contains("magnitude = 5\nphase = 0.9273\nconjugate = 3.0000 - 4.0000i\nroot = 0 + 2.0000i"))
        val constellation = complex.plots.single()
        assertEquals(listOf(1.0, -1.0, -1.0, 1.0), constellation.series.single().x)
        assertEquals(listOf(1.0, 1.0, -1.0, -1.0), constellation.series.single().y)
        assertEquals(PlotMarker.CIRCLE, constellation.series.single().marker)
        assertEquals("QPSK 复平面星座", constellation.axes.title)

        val fft = run(example("FFT 频谱分析"))
        assertTrue(fft.stdout, fft.stdout.startsWith("20 Hz 幅值: 1.0000\n50 Hz 幅值: 0.5000\n逆变换最大误差: "))
        // The inverse-transform error only has to be below 1e-12, not exactly zero.
        assertTrue(fft.stdout.substringAfter("误差: ").trim().toDouble() < 1e-12)
        assertEquals(0.0..125.0, fft.plots.single().axes.xLimits)

        val indexing = run(example("索引与数据筛选"))
        assertTrue(indexing.stdout, indexing.stdout.startsWith("picked = 4\nlastColumn =\n    3\n    6\nselected =\n    4\n    5\n    6\n"))
        assertEquals(listOf(listOf("1", "20", "3"), listOf("4", "50", "6")), indexing.variable("A").values)

        val statistics = run(example("统计与排序"))
        assertEquals("[82.0000 87.6667]", statistics.variable("average").preview)
        assertEquals("[9.1652 7.5056]", statistics.variable("deviation").preview)
        assertEquals("[90 95; 84 88; 72 80]", statistics.variable("sorted").preview)
        assertEquals("[2 3; 3 2; 1 1]", statistics.variable("index").preview)

        val fit = run(example("拟合与预测"))
        assertEquals("[2.0100 0.9800]", fit.variable("p").preview)
        assertEquals(listOf("测量值", "拟合直线"), fit.plots.single().series.map { it.name })

        val integral = run(example("插值与积分"))
        assertTrue(integral.stdout.contains("area = 7.5000\nchanges =\n    2  1  2\ncumulative =\n     0   2   5  10"))
        assertEquals(PlotMarker.CIRCLE, integral.plots.single().series.single().marker)

        val functions = run(example("函数与流程控制"))
        assertTrue(functions.stdout, functions.stdout.endsWith("squared =\n     1   9  25\n总和 9，均值 3.00\n"))

        val curves = run(MatlabLabViewModel.DEFAULT_CODE)
        val plot = curves.plots.single()
        assertEquals(listOf("sin(x)", "cos(x)"), plot.series.map { it.name })
        assertEquals(listOf(PlotLineStyle.SOLID, PlotLineStyle.DASHED), plot.series.map { it.lineStyle })
        assertEquals(listOf("#0072BD", "#D62728"), plot.series.map { it.color })
        assertTrue(plot.axes.gridVisible && plot.legendVisible)
        assertEquals("绘图完成\n", curves.stdout)
    }

    @Test
    fun statementsBlocksAndFormatting() {
        val result = run(
            """
            %{
            block comment
            %}
            n = 0; total = 0;
            while true
                n = n + 1;
                if n > 4, break; elseif n == 2, continue; else, total = total + n; end
            end
            switch total
                case 8
                    kind = 'eight';
                otherwise
                    kind = 'other';
            end
            [m, where] = max([3 9 2]);
            t = n > 2
            3 + 4
            fprintf('%5.2f|%d|%s|%e\n', pi, 7, 'ok', 1500);
            fprintf('%d,', [1 2 3]); fprintf('\n');
            s = sprintf('%g', 0.5)
            z = [1+2i; 3]
            v = []
            """.trimIndent()
        )
        // Tracing the loop: n=1 gives total 1, n=2 skips, n=3 gives total 4, n=4 gives total 8,
        // and n=5 breaks, so total is 8 and kind is 'eight'; max([3 9 2]) gives index 2, and t = 5
        // > 2 is a logical 1.
        assertEquals(true, result.finished?.success)
        // Only the statements without a semicolon echo (t, ans, s, z, v), mixed with fprintf
        // output; %5.2f pads pi to " 3.14".
        assertEquals(
            "t = 1\nans = 7\n 3.14|7|ok|1.500000e+03\n1,2,3,\ns = '0.5'\nz =\n    1.0000 + 2.0000i\n    3.0000 + 0.0000i\nv = []\n",
            result.stdout,
        )
        assertEquals("8", result.variable("total").preview)
        assertEquals("'eight'", result.variable("kind").preview)
        assertEquals("2", result.variable("where").preview)
        assertEquals("logical", result.variable("t").type)
    }

    @Test
    fun plotFormsFiguresAndAxes() {
        val result = run(
            """
            plot([4 5 6]);
            xlim([0 10]); ylim([-1 1]);
            figure
            plot([1 2], [3 4], 'g:', [1 2], [5 6], 'k-.x');
            axis([0 3 0 7]);
            axis auto
            """.trimIndent()
        )
        // figure starts a second figure, so there are two plots and each has its own series and
        // axes.
        val (first, second) = result.plots
        // plot with one vector gets x values 1, 2, 3 from its index.
        assertEquals(listOf(1.0, 2.0, 3.0), first.series.single().x)
        assertEquals(0.0..10.0, first.axes.xLimits)
        assertEquals(-1.0..1.0, first.axes.yLimits)
        assertEquals(listOf(PlotLineStyle.DOTTED, PlotLineStyle.DASH_DOT), second.series.map { it.lineStyle })
        assertEquals(listOf("#2CA02C", "#202124"), second.series.map { it.color })
        // axis auto clears the limits set by axis([0 3 0 7]).
        assertEquals(null, second.axes.xLimits)

        // Without hold a new plot replaces the figure's series; close all drops the figures.
        assertEquals(1, run("plot([1 2]); plot([3 4]);").plots.single().series.size)
        assertTrue(run("plot([1 2]); close all").plots.isEmpty())
        // 'q' is not a valid line spec, so the run fails.
        assertEquals(false, run("plot([1 2], 'q')").finished?.success)
    }

    @Test
    fun errorsReportLineAndColumnAndRollTheWorkspaceBack() {
        // kept = 1 stays in the workspace for the runs below.
        assertEquals(true, run("kept = 1;").finished?.success)

        val syntax = run("a = 1;\nb = (2 + ;")
        assertEquals(false, syntax.finished?.success)
        assertEquals(2, syntax.errors.single().error?.line)

        val runtime = run("kept = 2;\nx = 1;\ny = x + undefinedThing;")
        val error = runtime.errors.single().error!!
        assertEquals(false, runtime.finished?.success)
        assertEquals(EngineErrorKind.RUNTIME, error.kind)
        assertEquals(3, error.line)
        // Column 9 is where undefinedThing starts in "y = x + undefinedThing;".
        assertEquals(9, error.column)
        assertTrue(error.friendlyMessage.contains("undefinedThing"))

        // kept is still 1, so the failed run's kept = 2 was rolled back.
        assertEquals("1", run("disp(kept)").stdout.trim())
        assertEquals(false, run("y = notAFunction(2)").finished?.success)
        assertEquals(false, run("if true\n x = 1;").finished?.success)
        // A function definition followed by script lines fails here.
        assertEquals(false, run("function y = f(x)\n z = x;\nend\nq = f(1);").finished?.success)
    }

    @Test
    fun sandboxBlocksSystemCallsBeforeRunning() {
        // The system call and the ! shell escape are both rejected as SECURITY errors.
        for (code in listOf("x = 5;\nsystem('ls')", "!ls")) {
            val result = run(code)
            assertEquals(EngineErrorKind.SECURITY, result.errors.single().error?.kind)
            assertEquals(false, result.finished?.success)
        }
        // The blocked run never assigned x.
        assertEquals(false, run("disp(x)").finished?.success)
    }

    @Test
    fun endlessLoopTimesOutAndCancelStopsARun() {
        // A 1 s limit makes the endless loop end with Cancelled and a TIMEOUT error.
        val timedOut = run("while true\nend", timeoutMillis = 1_000)
        assertTrue(timedOut.events.last() is EngineEvent.Cancelled)
        assertTrue(timedOut.errors.any { it.error?.kind == EngineErrorKind.TIMEOUT })

        // The loop is cancelled by its runId after 200 ms.
        val cancelled = run("k = 0;\nwhile true\n k = k + 1;\nend") { request ->
            delay(200)
            engine.cancel(request.runId)
        }
        assertTrue(cancelled.events.last() is EngineEvent.Cancelled)

        // resetSession clears the workspace.
        run("kept = 3;")
        // resetSession suspends, so it runs under runBlocking.
        runBlocking { engine.resetSession() }
        assertEquals(false, run("disp(kept)").finished?.success)
    }
}
