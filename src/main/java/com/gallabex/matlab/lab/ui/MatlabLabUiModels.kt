/*
 * Defines a fixed list of twelve MATLAB sample programs built from MatlabExample, each with a
 * title, a short Chinese description and source code. The samples run from a bare function
 * definition through matrices, complex numbers, FFT, statistics, fitting and interpolation to
 * loops and local functions. Several of them call plot, title, xlabel or grid, so they produce
 * plot output as well as console output.
 */
package com.gallabex.matlab.lab.ui

/**
 * Raw strings keep their newlines and leading spaces verbatim, so continuation lines start at
 * column 0. The escaped strings use \n instead, and "A\\b" yields one backslash, which is MATLAB
 * left division. Lines without a semicolon, such as "p = polyfit(x,y,1)", echo their result. In
 * the FFT sample, Fs = 250 and N = 250 give 1 Hz bins. Because indexing is 1-based, amplitude(21)
 * is the 20 Hz bin and amplitude(51) is the 50 Hz bin. The last sample defines summarize after the
 * script code that calls it.
 */
val MATLAB_EXAMPLES = listOf(
    MatlabExample(
        "Hello World 函数",
        "定义并运行一个不带参数的基础函数",
        """function helloWorld()
    disp('Hello World');
end""",
    ),
    MatlabExample("矩阵计算", "创建矩阵并进行乘法与转置", "A = [1 2; 3 4];\nB = A * A';\ndisp(B);"),
    MatlabExample(
        "复数与星座图",
        "计算模长、相位与共轭，在复平面上绘图",
        """z = 3 + 4i;
magnitude = abs(z)
phase = angle(z)
conjugate = conj(z)
root = sqrt(-4)
symbols = [1+1i -1+1i -1-1i 1-1i];
plot(symbols,'bo');
title('QPSK 复平面星座');
xlabel('实部');
ylabel('虚部');
grid on;""",
    ),
    MatlabExample(
        "FFT 频谱分析",
        "识别 20 Hz 与 50 Hz 信号，验证逆变换误差",
        """Fs = 250;
N = 250;
t = (0:N-1)/Fs;
x = sin(2*pi*20*t) + 0.5*cos(2*pi*50*t);
Y = fft(x);
spectrum = abs(Y/N);
amplitude = spectrum(1:N/2+1);
amplitude(2:end-1) = 2*amplitude(2:end-1);
f = Fs*(0:N/2)/N;
plot(f,amplitude,'b-');
axis([0 Fs/2 0 1.25]);
title('双频信号的单边幅度谱');
xlabel('频率 / Hz');
ylabel('幅值');
grid on;
fprintf('20 Hz 幅值: %.4f\n',amplitude(21));
fprintf('50 Hz 幅值: %.4f\n',amplitude(51));
recovered = real(ifft(Y));
reconstructionError = max(abs(recovered-x));
fprintf('逆变换最大误差: %.3e\n',reconstructionError);""",
    ),
    MatlabExample("求解线性方程", "使用反斜杠求解 A·x=b", "A = [3 2; 1 2];\nb = [5; 5];\nx = A\\b"),
    MatlabExample(
        "绘制正弦曲线",
        "生成向量、绘图并设置标题和网格",
        "x = 0:0.1:10;\ny = sin(x);\nplot(x, y, 'b-');\ntitle('正弦曲线');\nxlabel('x');\nylabel('sin(x)');\ngrid on;",
    ),
    MatlabExample(
        "多条曲线",
        "hold 与 legend 的基础用法",
        "x = 0:0.1:2*pi;\nplot(x, sin(x), 'b-');\nhold on;\nplot(x, cos(x), 'r--');\nlegend('sin(x)', 'cos(x)');\ngrid on;",
    ),
    MatlabExample(
        "索引与数据筛选",
        "列序索引、end、逻辑筛选与切片赋值",
        """A = [1 2 3; 4 5 6];
picked = A(2)
lastColumn = A(:,end)
selected = A(A > 3)
A(:,2) = [20;50];
disp(A);""",
    ),
    MatlabExample(
        "统计与排序",
        "按列统计，并查看排序后的位置",
        """scores = [72 80; 90 88; 84 95];
average = mean(scores)
deviation = std(scores)
[sorted,index] = sort(scores,'descend');
disp(sorted);
disp(index);""",
    ),
    MatlabExample(
        "拟合与预测",
        "计算最小二乘直线，对比原始点与拟合结果",
        """x = [0 1 2 3 4];
y = [1 2.8 5.2 7.1 8.9];
p = polyfit(x,y,1)
xq = linspace(0,4,41);
yq = polyval(p,xq);
plot(x,y,'bo');
hold on;
plot(xq,yq,'r-');
legend('测量值','拟合直线');
title('最小二乘拟合');
xlabel('x'); ylabel('y');
grid on;""",
    ),
    MatlabExample(
        "插值与积分",
        "线性插值、差分、累积和与梯形积分",
        "x = [0 1 2 3];\ny = [0 2 3 5];\nxq = 0:0.25:3;\nyq = interp1(x,y,xq);\narea = trapz(x,y)\nchanges = diff(y)\ncumulative = cumsum(y)\nplot(xq,yq,'b-o');\ntitle('线性插值');\nxlabel('x'); ylabel('y');\ngrid on;",
    ),
    MatlabExample(
        "函数与流程控制",
        "多返回值函数、匿名函数与循环中的 continue",
        """values = [];
for k = 1:6
    if mod(k,2) == 0
        continue;
    end
    values(end+1) = k;
end
[total,average] = summarize(values);
f = @(x) x.^2;
squared = f(values)
fprintf('总和 %.0f，均值 %.2f\n',total,average);
function [total,average] = summarize(x)
    total = sum(x);
    average = mean(x);
end""",
    ),
)
